// Stand-in for the central server's channel to its probes; it is not that server, and probes are not
// rebuilt. Each send is logged and kept, in the order sent, in "sent" (probe name, payload).
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ITOMEEDataTransfer {
    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    public final List<Map.Entry<String, Map<?, ?>>> sent = Collections.synchronizedList(new ArrayList<>());

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    public boolean sendData(String probeName, DataObject dataObject, int module, boolean persist) {
        OpManagerLogger.EE_APILOG.log("ITOMEEDataTransfer :: sent to probe " + probeName + " : " + dataObject.getPayload(), 3);
        sent.add(new SimpleEntry<>(probeName, dataObject.getPayload()));
        return true;
    }

    public boolean sendData(String operation, DataObject dataObject, int module, String probeName) {
        return sendData(probeName, dataObject, module, true);
    }
}
