// Stand-in for the central server's class of this name; it is not that server.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Map;

public class DataObjectUtil {
    public static DataObject getDataObject(Map<?, ?> payload) {
        return new DataObject(payload);
    }
}
