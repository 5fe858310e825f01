package com.pelvalin.kaiLian;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's hidden resources, which are not part of these sources. It decodes
 * nothing: each name has a map that starts empty and that the host (example, tests) may fill.
 */
public final class Rs {
    public static final Rs INSTANCE = new Rs();

    private final Map<String, Map<String, Object>> byName = new LinkedHashMap<>();

    private Rs() {
    }

    public final synchronized Map<String, Object> characters(String name) {
        return this.byName.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }
}
