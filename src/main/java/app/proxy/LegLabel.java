package app.proxy;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Labels a pool leg for the suppression marker's leg list: 0 gives the leg's tag.
 */
public final class LegLabel implements Function1 {
    private final int id;

    public LegLabel(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke(Object leg) {
        return ((JSONObject) leg).optString("tag");
    }
}
