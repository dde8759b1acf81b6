/*
 * Every request flow implements this: EERequestHandler calls validate on each flow in turn and
 * calls handle only on the first flow that returns true.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request flow: validate tells whether the request may take this flow, handle runs it.
 */
public interface ITOMEEApiRequestFlowHandler {
    boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation);

    void handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
