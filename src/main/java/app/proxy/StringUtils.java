package app.proxy;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * The kotlin-stdlib string functions the decompiled code calls, and its string concatenations.
 * The other class names below reach the same methods (static methods are inherited).
 */
class StringUtils {

    static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    static boolean containsText(CharSequence s, CharSequence other, boolean ignoreCase) {
        return contains(s, other, ignoreCase);
    }

    static boolean containsChar(CharSequence s, char c) {
        return StringsKt.contains(s, c, false);
    }

    static boolean startsWithChar(CharSequence s, char c) {
        return StringsKt.startsWith(s, c, false);
    }

    static boolean endsWithChar(CharSequence s, char c) {
        return StringsKt.endsWith(s, c, false);
    }

    static char firstChar(CharSequence s) {
        return StringsKt.first(s);
    }

    static char lastChar(CharSequence s) {
        return StringsKt.last(s);
    }

    static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(s, suffix, ignoreCase);
    }

    static boolean isVariantEnabled(String s, String suffix, boolean ignoreCase) {
        return endsWith(s, suffix, ignoreCase);
    }

    static String removePrefix(String s, CharSequence prefix) {
        return StringsKt.removePrefix(s, prefix);
    }

    static String removeSuffix(String s, CharSequence suffix) {
        return StringsKt.removeSuffix(s, suffix);
    }

    static List<String> split(CharSequence s, char[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    // mask marks the arguments the decompiled call left at their defaults (startIndex 0, ignoreCase false).
    static int indexOf(CharSequence s, char c, int startIndex, int mask) {
        return StringsKt.indexOf(s, c, (mask & 2) != 0 ? 0 : startIndex, false);
    }

    static String substringBefore(String s, char delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    static String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    static String limitLength(int n, String s) {
        return take(n, s);
    }

    static String lowerCase(Locale root, String rootName, String s, Locale locale, String resultName) {
        Intrinsics.checkNotNullExpressionValue(root, rootName);
        String lower = s.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lower, resultName);
        return lower;
    }

    /** Appends the parts in order, as string concatenation does (null as "null"). */
    static String concat(Object... parts) {
        return finish(new StringBuilder(), parts);
    }

    static String format(Object... parts) {
        return concat(parts);
    }

    static String formatTag(Object... parts) {
        return concat(parts);
    }

    static String join(Object... parts) {
        return concat(parts);
    }

    static String wrap(Object... parts) {
        return concat(parts);
    }

    /** The prefix followed by the value. */
    static String prefixed(Object value, String prefix) {
        return concat(prefix, value);
    }

    static String withPrefix(Object value, String prefix) {
        return prefixed(value, prefix);
    }

    static String withNumber(Object value, String prefix) {
        return prefixed(value, prefix);
    }

    static void appendParts(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
    }

    static String finish(StringBuilder builder, Object... parts) {
        appendParts(builder, parts);
        return builder.toString();
    }
}

class TextUtils extends StringUtils {}

class StringTools extends StringUtils {}

class StringExt extends StringUtils {}

class TextOps extends StringUtils {}

class StringOps extends StringUtils {}

class StringUtil extends StringUtils {}

class LocaleText extends StringUtils {}

class StringPrefixOps extends StringUtils {}

class Prefixes extends StringUtils {}

class LogFormat extends StringUtils {}

class TextFormat extends StringUtils {}

class StringConcat extends StringUtils {}

class LabelFormat extends StringUtils {}
