package app.proxy;

import org.json.JSONObject;

/**
 * Reads the junk packet settings of the anytls inner config ("at"). Only JSON numbers count;
 * with none of the three keys a number, or no config, it gives null and the caller falls back
 * to reading the raw config.
 */
public final class AnytlsSettingsParser {

    public static JunkSettings parse(JSONObject config) {
        if (config == null) {
            return null;
        }
        Integer count = number(config, "junkCount");
        Integer minSize = number(config, "junkMinSize");
        Integer maxSize = number(config, "junkMaxSize");
        if (count == null && minSize == null && maxSize == null) {
            return null;
        }
        return new JunkSettings(count, minSize, maxSize);
    }

    private static Integer number(JSONObject config, String key) {
        Object value = config.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }
}
