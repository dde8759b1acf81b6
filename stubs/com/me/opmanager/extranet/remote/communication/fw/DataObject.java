// Stand-in for the central server's class of this name; it is not that server. The payload sent to a probe.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Map;

public class DataObject {
    private final Map<?, ?> payload;

    public DataObject(Map<?, ?> payload) {
        this.payload = payload;
    }

    public Map<?, ?> getPayload() {
        return payload;
    }
}
