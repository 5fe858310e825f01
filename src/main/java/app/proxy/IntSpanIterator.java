package app.proxy;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * Counts from next up to, not including, endExclusive, without boxing through nextInt().
 */
public final class IntSpanIterator extends IntIterator {
    private int next;
    private final int endExclusive;

    public IntSpanIterator(int start, int endExclusive) {
        this.next = start;
        this.endExclusive = endExclusive;
    }

    @Override
    public final boolean hasNext() {
        return this.next < this.endExclusive;
    }

    @Override
    public final int nextInt() {
        if (this.next >= this.endExclusive) {
            throw new NoSuchElementException();
        }
        return this.next++;
    }
}
