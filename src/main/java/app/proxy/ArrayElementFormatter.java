package app.proxy;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

/**
 * Gives the element at an index of the request's arrays for the applied marker: 0 for "ds",
 * 1 for "fp". Both hold strings.
 */
public final class ArrayElementFormatter implements Function1 {
    private final JSONArray array;
    private final int id;

    public ArrayElementFormatter(JSONArray array, int id) {
        this.array = array;
        this.id = id;
    }

    @Override
    public final Object invoke(Object index) {
        return this.array.optString(((Number) index).intValue(), "");
    }
}
