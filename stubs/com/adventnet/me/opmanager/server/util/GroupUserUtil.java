// Stand-in for the central server's class of this name; it is not that server. Sign-in is not
// rebuilt: no interface-group user is ever signed in.
package com.adventnet.me.opmanager.server.util;

public class GroupUserUtil {
    private static final GroupUserUtil INSTANCE = new GroupUserUtil();

    public static GroupUserUtil getInstance() {
        return INSTANCE;
    }

    public String getIntfGroupUserLoginID() {
        return null;
    }
}
