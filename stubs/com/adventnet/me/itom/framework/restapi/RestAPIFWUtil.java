// Stand-in for the central server's class of this name; it is not that server. Roles and sign-in are
// not rebuilt: every user may use every API, and scope validation passes.
package com.adventnet.me.itom.framework.restapi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIFWUtil {
    private static final RestAPIFWUtil INSTANCE = new RestAPIFWUtil();

    public static RestAPIFWUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAPIAccessibleForUser(APIOperation operation) {
        return true;
    }

    public void performScopeParamValidation(HttpServletRequest request, HttpServletResponse response, APIOperation operation, boolean skipPermissionScopeCheck) throws Exception {
    }
}
