/*
 * Prepares a multi-probe request for its targets. The target values are read from the parameter
 * that moduleIdentifier names and deduplicated, then grouped by the probe that manages each one.
 * Each probe's share is then written into a request wrapper, and the wrapper is flattened into the
 * map sent to that probe. The class holds no state; every probe lookup goes to OpmeeHandler.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multi-probe request, splits its values by the probe that manages each, and builds each
 * probe's request.
 */
public class MultiProbeRequestUtil {
    public static class RequestContext {
        public String moduleType;
        public String moduleIdentifier;
        public String requestType;
        /** The values of the parameter that moduleIdentifier names, comma-joined, each once. */
        public String uniqueParameterValues;
    }

    public static RequestContext parseCommonParams(HttpServletRequest request) {
        RequestContext ctx = new RequestContext();
        ctx.moduleType = request.getParameter("moduleType");
        ctx.moduleIdentifier = request.getParameter("moduleIdentifier");
        // requestType always equals moduleType, so a moduleType ending in ToAllProbes makes
        // getProbeIDWithParams send to every probe.
        ctx.requestType = ctx.moduleType;
        String values = request.getParameter(ctx.moduleIdentifier);
        Set<String> unique = new LinkedHashSet<>();
        // Values are trimmed, blanks are dropped and repeats are kept once in first-seen order: "
        // a, ,b,a" becomes "a,b". A missing parameter gives "".
        for (String value : values == null ? new String[0] : values.split(",")) {
            if (!value.trim().isEmpty()) {
                unique.add(value.trim());
            }
        }
        ctx.uniqueParameterValues = String.join(",", unique);
        return ctx;
    }

    /**
     * Probe id to the comma-joined values it gets. A "...ToAllProbes" request goes to every probe
     * with all the values; otherwise each value goes to the probe that manages it ("-1" for the
     * central server), and a value that no one manages is dropped.
     */
    public static Map<String, String> getProbeIDWithParams(String values, String requestType) {
        Map<String, String> probeIdWithParams = new LinkedHashMap<>();
        // An empty string, which is what parseCommonParams gives when there are no values, yields
        // no probes even for a ToAllProbes request. Neither argument may be null.
        if (values.isEmpty()) {
            return probeIdWithParams;
        }
        if (requestType.endsWith("ToAllProbes")) {
            // Every probe gets the full list, whether or not it manages any of the values.
            for (String probeId : OpmeeHandler.getInstance().getProbeIDs()) {
                probeIdWithParams.put(probeId, values);
            }
            return probeIdWithParams;
        }
        for (String value : values.split(",")) {
            String probeId = OpmeeHandler.getInstance().getManagingProbeID(value);
            if (probeId != null) {
                // merge appends to a probe's list, and the LinkedHashMap keeps probes in the order
                // first met. If a and c are managed by 5 and b by -1, then "a,b,c" gives {5="a,c",
                // -1="b"}.
                probeIdWithParams.merge(probeId, value, (joined, next) -> joined + "," + next);
            }
        }
        return probeIdWithParams;
    }

    public static APIServletRequestWrapper setParam(HttpServletRequest request, String allValues, String requestType, String moduleIdentifier) {
        APIServletRequestWrapper wrapper = new APIServletRequestWrapper(request);
        // Only the wrapper carries the new value; every other parameter is read through the
        // wrapper as the request had it.
        wrapper.setParameter(moduleIdentifier, allValues);
        return wrapper;
    }

    /** Each parameter (name to value) and the request URI: what a probe needs to run the request. */
    public static Map<String, Object> processMultiProbeRequest(APIServletRequestWrapper request) {
        Map<String, Object> reqMap = new HashMap<>();
        for (String name : Collections.list(request.getParameterNames())) {
            // getParameter keeps only the first value of a repeated parameter.
            reqMap.put(name, request.getParameter(name));
        }
        // This is put after the parameters, so it replaces any parameter that is itself named
        // requestURI. The HashMap gives the payload no order.
        reqMap.put("requestURI", request.getRequestURI());
        return reqMap;
    }
}
