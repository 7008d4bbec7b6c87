package com.dalmelix.agent.common;

import java.util.Map;

/**
 * Reads runner parameters. An unset key gives null as a string and false as a boolean.
 */
public final class Parameters {
    private Parameters() {}

    public static String getString(Map<String, String> parameters, String key) {
        return parameters.get(key);
    }

    public static boolean getBoolean(Map<String, String> parameters, String key) {
        return Boolean.parseBoolean(parameters.get(key));
    }
}
