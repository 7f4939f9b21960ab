/*
 * Holds one process-wide settings map that every caller reaches through getInstance; the Tracker
 * constructor reads user values from it, and tests clear it between runs.
 */
package io.jalvato;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Config {
    private static final Config instance = new Config();

    final Map<String, Object> values = new ConcurrentHashMap<>();

    public static Config getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void putObject(String key, Object value) {
        values.put(key, value);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a stored value is never null and null
     * here always means the key is absent.
     */
    public Object getObject(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
