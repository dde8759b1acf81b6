// Stand-in for the central server's class of this name; it is not that server. A request whose
// parameters can be set and removed.
package com.adventnet.me.opmanager.server.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIServletRequestWrapper extends HttpServletRequestWrapper {
    private final Map<String, String[]> parameters;

    public APIServletRequestWrapper(HttpServletRequest request) {
        super(request);
        parameters = new LinkedHashMap<>(request.getParameterMap());
    }

    public void setParameter(String name, String value) {
        parameters.put(name, new String[] {value});
    }

    public void removeParameter(String name) {
        parameters.remove(name);
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }
}
