package app.proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config as JSON text indented by two spaces, for reading in the log.
 */
public final class LogConfigWriter {

    public static String toPrettyString(JSONObject config) throws JSONException {
        return config.toString(2);
    }
}
