package app.proxy;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Typed reads of optional JSON values; each gives null when the key is absent, null or not a
 * number.
 */
public final class JsonValues {

    /** The int value when it lies within min..max, else null. */
    public static Integer optBoundedInt(JSONObject object, String key, int min, int max) {
        Integer value = OutboundBuilder.getOptionalInt(object, key);
        return value != null && min <= value && value <= max ? value : null;
    }

    /** A JSON number or a numeric string, as a long. */
    public static Long optLongValue(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String ? StringsKt.toLongOrNull(StringsKt.trim((CharSequence) value).toString()) : null;
    }
}
