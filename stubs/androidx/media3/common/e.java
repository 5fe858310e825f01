package androidx.media3.common;

/**
 * Stand-in for the string-builder helpers the app's shrinker placed in androidx.media3.common.e;
 * that class exists only in the app's own build, not in any published artifact. Each helper
 * appends its arguments in order: c returns the finished String, k appends to the builder it is
 * given, the others return a new StringBuilder.
 */
public final class e {

    private e() {
    }

    public static String c(String p0, int p1, String p2, int p3, String p4) {
        return new StringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4).toString();
    }

    public static StringBuilder e(String p0, int p1, String p2, int p3, String p4) {
        return new StringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4);
    }

    public static StringBuilder f(String p0, String p1, String p2, int p3, String p4) {
        return new StringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4);
    }

    public static StringBuilder g(String p0, String p1, String p2, String p3, String p4) {
        return new StringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4);
    }

    public static void k(StringBuilder builder, int p1, String p2, int p3, String p4) {
        builder.append(p1).append(p2).append(p3).append(p4);
    }
}
