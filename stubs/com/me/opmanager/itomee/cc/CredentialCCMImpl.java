// Stand-in for the central server's credential sync; it is not that server. Sends the credential
// name to each listed probe through the data transfer.
package com.me.opmanager.itomee.cc;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Collections;

public class CredentialCCMImpl {
    public void syncCredentialsToProbes(String credential, String[] probeIds) {
        for (String probeId : probeIds) {
            if (!"-1".equals(probeId)) {
                ITOMEEDataTransfer.getInstance().sendData(OpmeeHandler.getInstance().getProbeName(probeId),
                        DataObjectUtil.getDataObject(Collections.singletonMap("credential", credential)), 31, true);
            }
        }
    }
}
