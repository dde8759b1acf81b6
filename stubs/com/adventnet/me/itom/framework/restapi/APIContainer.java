// Stand-in for the central server's API registry; it is not that server. The APIs are read from
// apis.properties: request URI = the flows it allows (EE_REQUEST_FLOW).
package com.adventnet.me.itom.framework.restapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class APIContainer {
    private static final Properties APIS = new Properties();

    static {
        try (InputStream in = APIContainer.class.getResourceAsStream("/apis.properties")) {
            APIS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The registered API of this request URI, or null. */
    public static APIOperation getAPIOperation(String requestURI) {
        String flows = APIS.getProperty(requestURI);
        if (flows == null) {
            return null;
        }
        Properties properties = new Properties();
        properties.setProperty("EE_REQUEST_FLOW", flows);
        return new APIOperation(properties);
    }

    public static boolean isAPIAllowedInContext(APIOperation operation) {
        return operation != null;
    }

    public static boolean isAPIAllowedInContext(APIOperation operation, boolean centralContext) {
        return operation != null;
    }
}
