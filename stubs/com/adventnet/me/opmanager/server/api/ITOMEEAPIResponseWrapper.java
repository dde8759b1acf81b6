// Stand-in for the central server's class of this name; it is not that server. Captures a reply
// instead of sending it.
package com.adventnet.me.opmanager.server.api;

import java.io.UnsupportedEncodingException;

import org.springframework.mock.web.MockHttpServletResponse;

public class ITOMEEAPIResponseWrapper extends MockHttpServletResponse {
    public String getResponseString() throws UnsupportedEncodingException {
        return getContentAsString();
    }
}
