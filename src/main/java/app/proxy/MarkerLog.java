package app.proxy;

import android.util.Log;

import kotlin.text.StringsKt;

/**
 * Writes a marker to logcat under tag without its prefix, and hands the whole line to the sink.
 */
public final class MarkerLog {

    public static void emit(String marker, String prefix, String tag, LogCallback sink, String line) {
        Log.i(tag, StringsKt.removePrefix(marker, prefix));
        if (sink != null) {
            sink.invoke(line);
        }
    }
}
