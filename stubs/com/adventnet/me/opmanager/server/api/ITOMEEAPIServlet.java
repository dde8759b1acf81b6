// Stand-in for the central server's API servlet; it is not that server. Its main serves it with
// embedded Jetty at /api/* on localhost (port: system property "port", default 8080).
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.apifw.EERequestHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;

public class ITOMEEAPIServlet extends HttpServlet {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ITOMEEAPIServlet.class, "/api/*");
        server.setHandler(context);
        server.start();
        server.join();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Sign-in is not rebuilt: every request runs as this user.
        Properties properties = new Properties();
        properties.setProperty("USERNAME", "admin");
        APIThreadLocal.set(properties);
        try {
            processRequest(request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        APIOperation operation = APIContainer.getAPIOperation(request.getRequestURI());
        if (operation == null) {
            writeJson(response, new JsonResponse().getErrorResponse(404, "No API at " + request.getRequestURI()));
        } else if (request.getParameter("eeRequestFlow") != null) {
            EERequestHandler.getInstance().eeRequestFlowHandler(request, response, operation);
        } else {
            processInCentral(request, response);
        }
    }

    /** The central server's own processing: every value must be a resource of its inventory. */
    private void processInCentral(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String moduleIdentifier = request.getParameter("moduleIdentifier");
        String values = moduleIdentifier == null ? null : request.getParameter(moduleIdentifier);
        List<String> unknown = new ArrayList<>();
        for (String value : values == null ? new String[0] : values.split(",")) {
            if (OpmeeHandler.getInstance().getManagingProbeID(value.trim()) == null) {
                unknown.add(value.trim());
            }
        }
        writeJson(response, unknown.isEmpty()
                ? new JSONObject().put("result", new JSONObject().put("message", "Processed in the central server for " + values)).toString()
                : new JsonResponse().getErrorResponse(404, "Not found in the central server: " + String.join(",", unknown)));
    }

    private void writeJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json");
        response.getWriter().write(json);
    }
}
