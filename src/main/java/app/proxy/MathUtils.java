package app.proxy;

import java.util.Iterator;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * The kotlin-stdlib number and range functions the decompiled code calls. The other class names
 * below reach the same methods (static methods are inherited).
 */
class MathUtils {

    static Integer toIntOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }

    static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    static double clampFraction(double value) {
        return RangesKt.coerceIn(value, 0.0, 1.0);
    }

    static int max(int a, int b) {
        return Math.max(a, b);
    }

    static IntSpan until(int from, int to) {
        return new IntSpan(RangesKt.until(from, to));
    }
}

class Numbers extends MathUtils {}

class NumberParsing extends MathUtils {}

class Ranges extends MathUtils {}

class RangeOps extends MathUtils {}

/** The ints of a kotlin IntRange, walked by an IntCursor. */
class IntSpan implements Iterable<Integer> {
    final IntRange range;

    IntSpan(IntRange range) {
        this.range = range;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntCursor(range.getFirst(), range.getLast());
    }
}

/** Walks first..last; hasMore tells whether nextInt has one more. IntCursor is the same type. */
class IntSpanIterator extends IntIterator {
    final int last;
    int next;
    boolean hasMore;

    IntSpanIterator(int first, int last) {
        this.last = last;
        this.next = first;
        this.hasMore = first <= last;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public int nextInt() {
        if (!hasMore) {
            throw new java.util.NoSuchElementException();
        }
        int value = next;
        if (value == last) {
            hasMore = false;
        } else {
            next++;
        }
        return value;
    }
}

final class IntCursor extends IntSpanIterator {
    IntCursor(int first, int last) {
        super(first, last);
    }
}
