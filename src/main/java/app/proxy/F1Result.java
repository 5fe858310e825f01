package app.proxy;

import java.util.List;

/**
 * Outcome of the F1 rules: whether endpoint filtering is on, the address ranges it drops (pairs
 * of inclusive IPv4 bounds as longs), why, and the fields the decision was read from.
 */
public final class F1Result {
    public final boolean enabled;
    public final List ranges;
    private final String reason;
    public final String slug;
    public final String simState;
    public final String countryIso;

    public F1Result(boolean enabled, List ranges, String reason, String slug, String simState, String countryIso) {
        this.enabled = enabled;
        this.ranges = ranges;
        this.reason = reason;
        this.slug = slug;
        this.simState = simState;
        this.countryIso = countryIso;
    }

    public final boolean isActive() {
        return this.enabled;
    }

    public final List cidrs() {
        return this.ranges;
    }

    public final String reason() {
        return this.reason;
    }
}
