package app.proxy;

import org.json.JSONObject;

/**
 * The config as compact JSON text.
 */
public final class ConfigJsonWriter {

    public static String toJson(JSONObject config) {
        return config.toString();
    }
}
