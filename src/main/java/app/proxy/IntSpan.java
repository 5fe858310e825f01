package app.proxy;

/**
 * The ints from start up to, not including, endExclusive.
 */
public final class IntSpan implements Iterable<Integer> {
    private final int start;
    private final int endExclusive;

    public IntSpan(int start, int endExclusive) {
        this.start = start;
        this.endExclusive = endExclusive;
    }

    @Override
    public final IntSpanIterator iterator() {
        return new IntSpanIterator(this.start, this.endExclusive);
    }
}
