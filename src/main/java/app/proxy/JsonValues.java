package app.proxy;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed reads of optional JSON values; each gives null when the key is absent, null or not a
 * number.
 */
public final class JsonValues {

    /** The trimmed, non-blank entries; an absent array gives an empty list. */
    public static List toStringList(JSONArray array) {
        ArrayList values = new ArrayList();
        if (array != null) {
            for (int i = 0, n = array.length(); i < n; i++) {
                String value = StringsKt.trim((CharSequence) array.optString(i, "")).toString();
                if (value.length() > 0) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    /** The int value when it lies within min..max, else null. */
    public static Integer optBoundedInt(JSONObject object, String key, int min, int max) {
        Integer value = optIntValue(object, key);
        return value != null && min <= value && value <= max ? value : null;
    }

    /** A JSON number or a numeric string, as an int. */
    public static Integer optIntValue(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value instanceof String ? StringsKt.toIntOrNull(StringsKt.trim((CharSequence) value).toString()) : null;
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
