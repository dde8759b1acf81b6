// Stand-in for the central server's logger; it is not that server. Logs through java.util.logging.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {
    public static final OpManagerLogger EE_APILOG = new OpManagerLogger("EE_API");
    public static final OpManagerLogger EE_APIERR = new OpManagerLogger("EE_API_ERR");

    private final Logger logger;

    private OpManagerLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void log(String message, int level) {
        logger.info(message);
    }

    public void fail(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
