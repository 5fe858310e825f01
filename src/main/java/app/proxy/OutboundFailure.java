/*
 * Holds one skipped entry as three untyped values read by position: component1 or getFirst gives
 * the kind, component2 the reason, and component3 or the public third field the array index.
 */
package app.proxy;

/**
 * A skipped entry: its kind, the reason and its array index.
 */
public final class OutboundFailure {
    private final Object first;
    private final Object second;
    public final Object third;

    public OutboundFailure(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    public final Object component3() {
        return this.third;
    }

    public final Object getFirst() {
        return this.first;
    }
}
