package app.proxy;

/**
 * An element together with its 0-based position in the sequence it came from.
 */
public final class IndexedEntry {
    public final int index;
    public final Object value;

    public IndexedEntry(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public final int index() {
        return this.index;
    }

    public final Object value() {
        return this.value;
    }
}
