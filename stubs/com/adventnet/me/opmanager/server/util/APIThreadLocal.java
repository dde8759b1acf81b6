// Stand-in for the central server's class of this name; it is not that server. The API properties
// (USERNAME) of the request on this thread.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {
    private static final ThreadLocal<Properties> PROPERTIES = new ThreadLocal<>();

    public static Properties get() {
        return PROPERTIES.get();
    }

    public static void set(Properties properties) {
        PROPERTIES.set(properties);
    }
}
