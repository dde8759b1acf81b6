/*
 * Sends a request that names a flow to one of the ITOMEEApiRequestFlow handlers, trying them in
 * enum order, and answers with a 400 error body when none accepts it. It also forwards
 * single-probe requests straight to a probe: the parameters become a payload through
 * MultiProbeRequestUtil, the probe name is found from eeProbeID, and ITOMEEDataTransfer carries
 * the payload.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.JsonResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Routes a request that carries eeRequestFlow to the flow that accepts it, and forwards single
 * probe requests.
 */
public class EERequestHandler {
    /**
     * One shared instance with no fields, so concurrent requests can use it.
     */
    private static final EERequestHandler INSTANCE = new EERequestHandler();

    public static EERequestHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The first flow whose handler validates the request handles it. When none does, an error body
     * is written and nothing is processed.
     */
    public void eeRequestFlowHandler(HttpServletRequest request, HttpServletResponse response, APIOperation operation) throws Exception {
        // values() follows declaration order, so MULTI_NO_PERSIST is tried first. If two flows
        // would accept a request, the earlier one wins and handle runs for it alone.
        for (ITOMEEApiRequestFlow flow : ITOMEEApiRequestFlow.values()) {
            if (flow.getHandler().validate(request, response, operation)) {
                flow.getHandler().handle(request, response);
                return;
            }
        }
        OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: eeRequestFlowHandler :: Request flow " + request.getParameter("eeRequestFlow") + " is not allowed for request URI : " + request.getRequestURI(), 3);
        response.setContentType("application/json");
        // Only the body carries the code 400; the HTTP status is not set here, and the caller gets
        // no exception.
        response.getOutputStream().write(new JsonResponse().getErrorResponse(400, "The request flow is not allowed for this request.").getBytes());
    }

    /**
     * Sends the request at once, without persisting it, to the probe named by its eeProbeID. With a
     * single target (multiProbeResponse false) the client reply is written here once it is sent;
     * a failed send is answered by the caller.
     */
    public boolean eeProbeRequestHandler(APIServletRequestWrapper request, HttpServletResponse response, boolean multiProbeResponse) throws Exception {
        // Every parameter of the wrapper goes into the payload, so eeProbeID travels to the probe
        // along with requestURI.
        Map<String, Object> reqMap = MultiProbeRequestUtil.processMultiProbeRequest(request);
        String probeName = OpmeeHandler.getInstance().getProbeName(request.getParameter("eeProbeID"));
        boolean sent = ITOMEEDataTransfer.getInstance().sendData(probeName, DataObjectUtil.getDataObject(reqMap), 31, false);
        // With multiProbeResponse true the caller builds the combined reply, so nothing is written
        // here. A send that returns false also writes nothing and shows only in the return value.
        if (!multiProbeResponse && sent) {
            response.setContentType("application/json");
            String jsonResponse = new JSONObject()
                    .put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.multiprobe.operation")))
                    .toString();
            response.getOutputStream().write(jsonResponse.getBytes());
        }
        return sent;
    }
}
