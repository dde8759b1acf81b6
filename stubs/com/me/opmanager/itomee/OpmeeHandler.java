// Stand-in for the central server's probe registry and inventory; it is not that server. Read from
// probes.properties.
package com.me.opmanager.itomee;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class OpmeeHandler {
    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    private final Properties data = new Properties();

    private OpmeeHandler() {
        try (InputStream in = OpmeeHandler.class.getResourceAsStream("/probes.properties")) {
            data.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    /** Name, display name and STATUS of a probe, or null for an unknown one. */
    private String[] probe(String probeId) {
        String value = data.getProperty("probe." + probeId);
        return value == null ? null : value.split(",");
    }

    public String getProbeName(String probeId) {
        String[] probe = probe(probeId);
        return probe == null ? null : probe[0];
    }

    public String getProbeDisplayName(long probeId) {
        String[] probe = probe(String.valueOf(probeId));
        return probe == null ? null : probe[1];
    }

    public Map<String, String> getProbeMapByProbeID(String probeId) {
        String[] probe = probe(probeId);
        return probe == null ? Map.of() : Map.of("STATUS", probe[2]);
    }

    /** The id of the probe that manages the resource, "-1" for the central server itself, null for none. */
    public String getManagingProbeID(String resource) {
        return data.getProperty("resource." + resource);
    }

    public Set<String> getProbeIDs() {
        Set<String> ids = new TreeSet<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("probe.")) {
                ids.add(key.substring("probe.".length()));
            }
        }
        return ids;
    }
}
