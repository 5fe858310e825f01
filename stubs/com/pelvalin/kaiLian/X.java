package com.pelvalin.kaiLian;

import java.util.Locale;

/**
 * Stand-in for the app's hidden string table, which is not part of these sources. It decodes
 * nothing: the key is not used, and each entry is an opaque placeholder made from its index
 * alone ("entry000" .. "entry035"), all distinct, lower case and eight characters long.
 */
public final class X {
    public static final X INSTANCE = new X();

    private X() {
    }

    public final String[] i(String key) {
        String[] table = new String[36];
        for (int index = 0; index < table.length; index++) {
            table[index] = String.format(Locale.ROOT, "entry%03d", index);
        }
        return table;
    }

    public final String[] loadStrings(String key) {
        return i(key);
    }
}
