// Stand-in for the central server's class of this name; it is not that server. Reads the messages of
// this project's bundle, EEAPIMessages.properties.
package com.adventnet.nms.util;

import java.util.ResourceBundle;

public class NmsUtil {
    public static String GetString(String key) {
        return ResourceBundle.getBundle("EEAPIMessages").getString(key);
    }
}
