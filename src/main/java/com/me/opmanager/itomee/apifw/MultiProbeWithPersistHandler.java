/*
 * Records a master audit for the whole multi-probe operation and a detail audit for each probe,
 * then sends each probe its own request map over the data transfer channel. validate applies this
 * flow's code to the same ordered gate used by the other flow handlers. The "-1" target is
 * processed in this server through processRequestInCentral. For credential association,
 * credentials are synchronised to all targets before anything is sent. The client always gets the
 * same initiated acknowledgement once the sends are issued, and no probe outcome is checked.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.cc.CredentialCCMImpl;

import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MultiProbeWithPersistHandler implements ITOMEEApiRequestFlowHandler {
    /**
     * Same ordered, short-circuiting checks as the no-persist handler: required parameters,
     * interface group user, exact flow code, shared '1' position, context, access, then scope.
     */
    @Override
    public boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation) {
        String eeRequestFlowParam = request.getParameter("eeRequestFlow");
        String eeReqFlowConfiguredValue = (String) operation.getApiProperties().get("EE_REQUEST_FLOW");
        String moduleType = request.getParameter("moduleType");
        String moduleIdentifier = request.getParameter("moduleIdentifier");
        
        // Check if required parameters are present
        if (eeRequestFlowParam == null || eeReqFlowConfiguredValue == null || moduleType == null || moduleIdentifier == null) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Missing required parameters in request. " +
                    "eeRequestFlow: " + eeRequestFlowParam + ", " +
                    "eeReqFlowConfiguredValue: " + eeReqFlowConfiguredValue + ", " +
                    "moduleType: " + moduleType + ", " +
                    "moduleIdentifier: " + moduleIdentifier, 3);
            return false;
        }
        
        // Block requests from Interface Group User
        if (GroupUserUtil.getInstance().getIntfGroupUserLoginID() != null) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request URI : " + request.getRequestURI() +
                    " is blocked. Interface Group User logged in.", 3);
            return false;
        }
        
        // Validate request flow, API context, and API access
        return ITOMEEApiRequestFlow.MULTI_WITH_PERSIST.getCode().equals(eeRequestFlowParam)
                && this.isAllowed(eeReqFlowConfiguredValue)
                && APIContainer.isAPIAllowedInContext(operation)
                && RestAPIFWUtil.getInstance().isAPIAccessibleForUser(operation)
                && isScopeAllowed(request, response, operation, false);
    }
    /**
     * Exceptions from the framework's scope validation are logged and become false.
     */
    private boolean isScopeAllowed(HttpServletRequest request, HttpServletResponse response, APIOperation operation, boolean skipPermissionScopeCheck) {
        try {
            RestAPIFWUtil.getInstance().performScopeParamValidation(request, response, operation, skipPermissionScopeCheck);
            return true;
        } catch (Exception e) {
            OpManagerLogger.EE_APIERR.fail("EEREQUESTHANDLER :: multiProbeRequestHandler :: Exception while scope validation : " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * True at the first index where both this flow's code and the configured value hold '1'. The
     * configured value is read only at indexes where the code has '1'.
     */
    private boolean isAllowed(String configuredFlow){
        for (int i = 0; i < ITOMEEApiRequestFlow.MULTI_WITH_PERSIST.getCode().length(); i++) {
            if (ITOMEEApiRequestFlow.MULTI_WITH_PERSIST.getCode().charAt(i) == '1' && configuredFlow.charAt(i) == '1') {
                return true;
            }
        }
        return false;
    }
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Step 1: Parse request parameters and prepare the required configurations
        MultiProbeRequestUtil.RequestContext ctx = MultiProbeRequestUtil.parseCommonParams(request);
        // Step 2: Analyze all the params with probeid's and the number of probes the request should be processed
        Map<String, String> probeIdWithParams = MultiProbeRequestUtil.getProbeIDWithParams(ctx.uniqueParameterValues, ctx.requestType);

        // No target matched the values, so an error body is written. No audit is created and
        // nothing is sent.
        if (probeIdWithParams.size() == 0) {
            generateModuleSpecificErrorResponse(ctx.requestType, ctx.uniqueParameterValues, response);
            return;
        }
        // For AssociateCredentials, the credential picked by selectedKey is synchronised to every
        // target key before any audit or send. The key array includes "-1" when this server is a
        // target.
        if(ctx.moduleType.equals("AssociateCredentials")) {
            String[] probeList = probeIdWithParams.keySet().toArray(new String[0]);
            CredentialCCMImpl credentialCCM = new CredentialCCMImpl();
            credentialCCM.syncCredentialsToProbes(request.getParameter("selectedKey"), probeList);
        }
        // Step 3: Set the request parameters into separate requests for each probe.
        // Step 4: Initiate request, save master audit and save detail audits in Central server
        int probeCount = probeIdWithParams.size();
        long auditId = 0L;
        if (probeCount != 0) {
            auditId = EEAPIAuditUtil.createMasterAudit(ctx.moduleType, request.getRequestURI(), APIThreadLocal.get().getProperty("USERNAME"), probeCount);
        }
        // Step 5: Send the request to Central server
        // Step 6: Send the same request to the probes save the audit.
        for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
            String probeId = set.getKey();
            String allValues = set.getValue();
            APIServletRequestWrapper probeRequest = MultiProbeRequestUtil.setParam(request, allValues, ctx.requestType, ctx.moduleIdentifier);
            probeRequest.removeParameter("eeProbeID");
            probeRequest.setParameter("eeProbeID", probeId);
            // The "-1" target is handed the same response that later receives the acknowledgement,
            // with multiProbe always true.
            if ("-1".equals(probeId)) {
                processRequestInCentral(ctx.requestType, probeRequest, response, true);
            } else {
                // eeProbeID is removed from the map sent to the probe. regReqID holds the id of a
                // new detail audit, created as IN_PROGRESS, so each sent map is tied to its own
                // audit row.
                Map reqMap = MultiProbeRequestUtil.processMultiProbeRequest(probeRequest);
                reqMap.remove("eeProbeID");
                String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
                long detailAuditID = EEAPIAuditUtil.createDetailAudit(auditId, probeName, "IN_PROGRESS");
                reqMap.put("regReqID", detailAuditID);
                DataObject dataObj = DataObjectUtil.getDataObject(reqMap);
                ITOMEEDataTransfer.getInstance().sendData("add", dataObj, 31, probeName);
            }
        }// Step 7 : send the acknowledgement to the client end.
        // Written whatever happened for each target. Nothing here checks probe outcomes, and
        // progress is recorded only in the detail audits.
        response.setContentType("application/json");
        String message = "Bulk operations have been initiated to probes, please check after some time.";
        String jsonResponse = new JSONObject()
                .put("result", new JSONObject().put("message", message))
                .toString();
        response.getOutputStream().write(jsonResponse.getBytes());
    }
    /**
     * Only the alarm request type is run here, on the shared response. For any other type, nothing
     * is processed or written.
     */
    private void processRequestInCentral(String requestType, APIServletRequestWrapper request, HttpServletResponse response, boolean multiProbeResponse) throws Exception {
        request.setParameter("multiProbe", String.valueOf(multiProbeResponse));
        switch (requestType) {
            case "alarm":
                AlarmApiHandler handler = new AlarmApiHandler();
                handler.processRequest(request, response);
                break;
            default:
                break;
        }
    }
    /**
     * Writes an error body of the form {"error":{"message":...}}. For alarm, the text comes from
     * the alarm-not-found resource formatted with the raw parameter values.
     */
    private void generateModuleSpecificErrorResponse(String requestType, String paramValues, HttpServletResponse response) throws Exception {
        String msg = NmsUtil.GetString("webclient.multiprobe.operation.no.probes");
        switch (requestType) {
            case "alarm":
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), paramValues);
                break;
            case "devicesuppression":
            case "categorysuppression":
            case "interfacesuppression":
            case "sendDevicesAPIRequestToAllProbes":
            case "sendInterfacesAPIRequestToAllProbes":
            case "sendPollIdAPIRequestToAllProbes":

            // Any request type other than alarm ends with this generic text naming the raw
            // parameter values.
            default:
                msg = MessageFormat.format("Probe Request can not be initiated with the values {0}", paramValues);
                break;
        }
        response.setContentType("application/json");
        String jsonResponse = new JSONObject()
                .put("error", new JSONObject().put("message", msg))
                .toString();
        response.getOutputStream().write(jsonResponse.getBytes());
    }
}
