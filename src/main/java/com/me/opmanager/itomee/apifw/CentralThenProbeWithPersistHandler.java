/*
 * Runs a multi-probe API request on the Central server first, and forwards it to the probes only
 * if Central succeeds. validate decides whether this handler may take the request, using the
 * request's flow parameter, the operation's configured flow string, the logged-in user and the
 * framework's access and scope checks. handle first builds one request map per probe. It then
 * replays the original request through the Central API servlet into a captured response. The
 * stored probe maps are sent over the data transfer channel only if that captured response has no
 * error key.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIResponseWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIServlet;
import com.adventnet.me.opmanager.server.api.JsonResponse;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CentralThenProbeWithPersistHandler implements ITOMEEApiRequestFlowHandler {
    /**
     * The checks run in order and stop at the first failure: missing parameters, a logged-in
     * interface group user, a flow parameter that is not exactly this handler's code, no shared
     * '1' position with the configured flow, API context (checked plain and with the extra flag),
     * user access, and last the scope validation.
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
        return ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST.getCode().equals(eeRequestFlowParam)
                && this.isAllowed(eeReqFlowConfiguredValue)
                && APIContainer.isAPIAllowedInContext(operation)
                && APIContainer.isAPIAllowedInContext(operation, true)
                && RestAPIFWUtil.getInstance().isAPIAccessibleForUser(operation)
                && isScopeAllowed(request, response, operation, false);
    }
    /**
     * Turns the framework's scope validation into a boolean, so validate never throws from this
     * step. Any exception is logged with its stack trace and reported as false.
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
     * True when some index holds '1' in both this flow's code and the configured value. For
     * example, code "0100" against configured "1100" matches at index 1. configuredFlow.charAt
     * runs only at indexes where the code has '1'. If the configured string ends before such an
     * index is reached, a StringIndexOutOfBoundsException is thrown.
     */
    private boolean isAllowed(String configuredFlow){
        for (int i = 0; i < ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST.getCode().length(); i++) {
            if (ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST.getCode().charAt(i) == '1' && configuredFlow.charAt(i) == '1') {
                return true;
            }
        }
        return false;
    }
    /**
     * Assumes validate has passed. Probe maps are built before Central runs and are dropped unsent
     * if Central fails. With no probe entries at all, Central still runs and the success message
     * is still returned.
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Step 1: Parse request parameters and prepare the required configurations
        MultiProbeRequestUtil.RequestContext ctx = MultiProbeRequestUtil.parseCommonParams(request);
        // Step 2: Set the request parameters into separate requests for each probe.
        Map<String, String> probeIdWithParams = MultiProbeRequestUtil.getProbeIDWithParams(ctx.uniqueParameterValues, ctx.requestType);
        Map<String, HashMap> allProbeRequests = new HashMap<>();
        // Each probe gets its own wrapped copy of the request, carrying only its parameter values.
        // Any incoming eeProbeID is replaced with that probe's key.
        for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
            String probeId = set.getKey();
            String allValues = set.getValue();
            APIServletRequestWrapper probeRequest = MultiProbeRequestUtil.setParam(request, allValues, ctx.requestType, ctx.moduleIdentifier);
            probeRequest.removeParameter("eeProbeID");
            probeRequest.setParameter("eeProbeID", probeId);
            Map reqMap = MultiProbeRequestUtil.processMultiProbeRequest(probeRequest);
            // processMultiProbeRequest must return a HashMap here, or this cast throws
            // ClassCastException.
            allProbeRequests.put(probeId, (HashMap) reqMap);
        }
        // Step 3: Send the request to Central server
        boolean isCentralProcessed = processRequestInCentral(request, response);
        // Step 4: If Central server processing is successful, send the same request to the probes
        if (isCentralProcessed) {
            for (Map.Entry<String, HashMap> entry : allProbeRequests.entrySet()) {
                String probeId = entry.getKey();
                HashMap reqMap = entry.getValue();
                DataObject dataObj = DataObjectUtil.getDataObject(reqMap);
                ITOMEEDataTransfer.getInstance().sendData(OpmeeHandler.getInstance().getProbeName(probeId), dataObj, 31, true);
            }
        }
        // Step 5: Send the acknowledgement to the client end.
        // On Central failure nothing is sent to the probes, and the client gets an error body
        // built with code 500. Each path uses only one of getWriter and getOutputStream, because
        // the servlet API forbids using both on one response.
        if (!isCentralProcessed) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: directProbeRequestHandler :: Central processing failed, hence not sending requests to probes for request URI : " + request.getRequestURI(), 3);
            String errorMessage = "Request processing in Central failed, hence not sending requests to probes.";
            String errorJson = new JsonResponse().getErrorResponse(500, errorMessage);
            response.setContentType("application/json");
            response.getWriter().write(errorJson);
            response.getWriter().flush();
        } else {
            String message = "Bulk operations have been initiated to probes, please check after some time.";
            response.setContentType("application/json");
            String jsonResponse = new JSONObject()
                    .put("result", new JSONObject().put("message", message))
                    .toString();
            response.getOutputStream().write(jsonResponse.getBytes());
        }
    }
    /**
     * Central's output goes into a separate ITOMEEAPIResponseWrapper, so it is inspected here and
     * never written to the client's response.
     */
    private boolean processRequestInCentral(HttpServletRequest request, HttpServletResponse response){
        try {
            APIServletRequestWrapper requestwrapper = new APIServletRequestWrapper(request);
            requestwrapper.setParameter("multiProbe", String.valueOf(true));
            ITOMEEAPIResponseWrapper res = new ITOMEEAPIResponseWrapper();
            // Without eeRequestFlow, the replayed request fails the null check at the top of this
            // class's validate.
            requestwrapper.removeParameter("eeRequestFlow");
            new ITOMEEAPIServlet().processRequest(requestwrapper, res);
            String centralResponse = res.getResponseString();
            JSONObject json = new JSONObject(centralResponse);
            // Success means Central's body parses as a JSON object with no error key. A body that
            // is not a JSON object throws, and like any other exception here is logged and returns
            // false.
            if(!json.has("error")){
                return true;
            }
            return false;
        } catch (Exception e) {
            OpManagerLogger.EE_APIERR.fail("EEREQUESTHANDLER :: directProbeRequestHandler :: Exception while processing request in Central : " + request.getRequestURI() + " Exception : " + e, e);
            return false;
        }
    }
}
