// Stand-in for the central server's class of this name; it is not that server.
package com.adventnet.me.opmanager.server.api;

import org.json.JSONObject;

public class JsonResponse {
    public String getErrorResponse(int code, String message) {
        return new JSONObject()
                .put("error", new JSONObject().put("code", code).put("message", message))
                .toString();
    }
}
