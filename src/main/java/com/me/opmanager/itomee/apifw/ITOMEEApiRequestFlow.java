/*
 * Each of the three request flows has a one-bit code and a single handler, created once when the
 * enum loads and shared by every request.
 */
package com.me.opmanager.itomee.apifw;

/**
 * The request flows, each with its code (one bit of an API's EE_REQUEST_FLOW) and its handler.
 */
public enum ITOMEEApiRequestFlow {
    /**
     * EERequestHandler tries the flows in this declaration order, so reordering the constants
     * changes which flow wins when several would accept.
     */
    MULTI_NO_PERSIST("100", new MultiProbeNoPersistHandler()),
    CENTRAL_THEN_PROBE_WITH_PERSIST("010", new CentralThenProbeWithPersistHandler()),
    MULTI_WITH_PERSIST("001", new MultiProbeWithPersistHandler());

    private final String code;
    private final ITOMEEApiRequestFlowHandler handler;

    ITOMEEApiRequestFlow(String code, ITOMEEApiRequestFlowHandler handler) {
        this.code = code;
        this.handler = handler;
    }

    public String getCode() {
        return code;
    }

    public ITOMEEApiRequestFlowHandler getHandler() {
        return handler;
    }
}
