package app.proxy;

import java.util.Iterator;

/**
 * The elements of source, each wrapped with its position (IndexedEntry).
 */
public final class IndexedIterable implements Iterable {
    private final Iterable source;

    public IndexedIterable(Iterable source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new IndexedIterator(this.source.iterator());
    }
}
