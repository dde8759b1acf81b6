// Stand-in for the central server's alarm API; it is not that server, and alarms are not rebuilt.
package com.adventnet.me.opmanager.server.api.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AlarmApiHandler {
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Within a multi-probe request the flow writes the combined reply.
        if ("true".equals(request.getParameter("multiProbe"))) {
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write(new JSONObject()
                .put("result", new JSONObject().put("message", "Alarms processed in the central server for " + request.getParameter("entity")))
                .toString());
    }
}
