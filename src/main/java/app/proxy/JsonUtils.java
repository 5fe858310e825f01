package app.proxy;

import kotlin.jvm.internal.Intrinsics;

/** kotlin.jvm.internal.Intrinsics under the names the decompiled code calls. */
final class JsonUtils {

    static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    static boolean equalsSafe(Object a, Object b) {
        return areEqual(a, b);
    }

    static boolean equalsValue(Object a, Object b) {
        return areEqual(a, b);
    }

    static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    static void checkExpressionNotNull(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }
}

/** kotlin.TuplesKt.to: a Pair of the two values. */
final class Pairs {

    static <A, B> kotlin.Pair<A, B> to(A first, B second) {
        return kotlin.TuplesKt.to(first, second);
    }
}
