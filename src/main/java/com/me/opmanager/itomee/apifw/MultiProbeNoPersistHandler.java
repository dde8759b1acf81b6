/*
 * Forwards a multi-probe API request to each target right away and creates no audit records.
 * validate applies this flow's code to the same ordered gate used by the other flow handlers.
 * handle splits the request into one parameter set per target. The "-1" target is processed in
 * this server through processRequestInCentral. Every other target goes to EERequestHandler's probe
 * handler, unless its probe STATUS is "false". Probes that are down or whose forward fails are
 * collected, and they turn the final acknowledgement into a partial-success message. With no
 * targets, a module-specific error body is written instead.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MultiProbeNoPersistHandler implements ITOMEEApiRequestFlowHandler {
    /**
     * Same ordered, short-circuiting checks as the other flow handlers, except that API context is
     * checked only once, without the extra flag.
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
        return ITOMEEApiRequestFlow.MULTI_NO_PERSIST.getCode().equals(eeRequestFlowParam)
                && this.isAllowed(eeReqFlowConfiguredValue)
                && APIContainer.isAPIAllowedInContext(operation)
                && RestAPIFWUtil.getInstance().isAPIAccessibleForUser(operation)
                && isScopeAllowed(request, response, operation, false);
    }
    /**
     * Any exception from the framework's scope validation is logged and becomes false, so validate
     * does not throw here.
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
     * True when this flow's code and the configured value both hold '1' at some index, for example
     * "0100" and "1100" at index 1. charAt on the configured value runs only at indexes where the
     * code has '1'.
     */
    private boolean isAllowed(String configuredFlow){
        for (int i = 0; i < ITOMEEApiRequestFlow.MULTI_NO_PERSIST.getCode().length(); i++) {
            if (ITOMEEApiRequestFlow.MULTI_NO_PERSIST.getCode().charAt(i) == '1' && configuredFlow.charAt(i) == '1') {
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
        // An empty target map means no target matched the given values. The client gets an error
        // body and nothing is forwarded.
        if (probeIdWithParams.size() == 0) {
            generateModuleSpecificErrorResponse(ctx.requestType, ctx.uniqueParameterValues, response);
            return;
        }
        // With one target, the handler that processes it writes the client response itself, unless
        // that target fails. With more, the flag is passed to each target call. In both of those
        // cases a combined acknowledgement is written at the end.
        boolean multiProbeResponse = probeIdWithParams.size() > 1;
        // Holds the ids of probes that are marked down or whose forward returned false. The "-1"
        // target never lands here, so every entry can later be parsed with Long.parseLong.
        List<String>  failedProbes = new ArrayList<>();
        // Step 3: Set the request parameters into separate requests for each probe.
        // Step 4: Send the request to Central server
        // Step 5: Send the same request to the probes.
        for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
            String probeId = set.getKey();
            String allValues = set.getValue();
            APIServletRequestWrapper probeRequest = MultiProbeRequestUtil.setParam(request, allValues, ctx.requestType, ctx.moduleIdentifier);
            // Removing eeRequestFlow, moduleType and moduleIdentifier means the per-target request
            // would fail the null check in this class's validate.
            probeRequest.removeParameter("eeProbeID");
            probeRequest.removeParameter("eeRequestFlow");
            probeRequest.removeParameter("moduleType");
            probeRequest.removeParameter("moduleIdentifier");
            probeRequest.setParameter("eeProbeID", probeId);
            if ("-1".equals(probeId)) {
                processRequestInCentral(ctx.requestType, probeRequest, response, multiProbeResponse);
            } else {
                // getProbeMapByProbeID must return a map here, or the STATUS lookup throws.
                Map probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID(probeId);
                // A probe is counted as failed without being contacted only when STATUS is the
                // string "false". A missing STATUS, or any other value, lets the forward go ahead.
                if (Boolean.FALSE.toString().equals(probeDetails.get("STATUS"))) {
                    failedProbes.add(probeId);
                } else {
                    // The shared client response and the multiProbeResponse flag go to the probe
                    // handler. A false return counts the probe as failed.
                    if(!EERequestHandler.getInstance().eeProbeRequestHandler(probeRequest, response, multiProbeResponse)){
                        failedProbes.add(probeId);
                    }
                }
            }
            // Logged for every target, including those counted as failed.
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request forwarded to the probe  " + probeId + " with param values " + allValues, 3);
        }
        // Step 6 :If multi probe response, or a target failed, send the acknowledgement to the client end.
        if (multiProbeResponse || !failedProbes.isEmpty()) {
            String msg = NmsUtil.GetString("webclient.multiprobe.operation");
            if (!failedProbes.isEmpty()) {
                // The selective message gets the total target count and the success count. For
                // example, 3 targets with 1 failed format as 3 and 2.
                msg = MessageFormat.format(NmsUtil.GetString("webclient.multiprobe.operation.selective.probes"), probeIdWithParams.size(), (probeIdWithParams.size() - failedProbes.size()));
                // The failed-probe names go only to the log, as a string that begins with ", ".
                // The client message carries counts only.
                String failedProbeList = "";
                for(String probe: failedProbes){
                    failedProbeList=failedProbeList +", "+ OpmeeHandler.getInstance().getProbeDisplayName(Long.parseLong(probe));
                }
                OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: MultiprobeResponse :: Failed probes list :: "+failedProbeList,3);
            }
            // The acknowledgement uses getOutputStream. A target handler that already called
            // getWriter on this same response would make this call throw IllegalStateException.
            response.setContentType("application/json");
            String jsonResponse = new JSONObject()
                    .put("result", new JSONObject().put("message", msg))
                    .toString();
            response.getOutputStream().write(jsonResponse.getBytes());
        }
    }
    /**
     * Sets the multiProbe parameter from the flag. Only the alarm request type is then run, on the
     * shared response. For any other type, nothing is processed or written.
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
