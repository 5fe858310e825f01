package app.proxy;

import android.util.Log;

import kotlin.Pair;

/**
 * Records a telemetry event as one logcat line of key=value fields.
 */
public final class Telemetry {

    public static void record(Pair... fields) {
        StringBuilder line = new StringBuilder("[Telemetry]");
        for (Pair field : fields) {
            line.append(' ').append(field.getFirst()).append('=').append(field.getSecond());
        }
        Log.i("Telemetry", line.toString());
    }
}
