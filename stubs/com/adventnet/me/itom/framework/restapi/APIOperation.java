// Stand-in for the central server's class of this name; it is not that server. Holds one API's properties.
package com.adventnet.me.itom.framework.restapi;

import java.util.Properties;

public class APIOperation {
    private final Properties apiProperties;

    public APIOperation(Properties apiProperties) {
        this.apiProperties = apiProperties;
    }

    public Properties getApiProperties() {
        return apiProperties;
    }
}
