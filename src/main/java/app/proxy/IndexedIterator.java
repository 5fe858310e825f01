package app.proxy;

import java.util.Iterator;

/**
 * Walks source and hands out each element as an IndexedEntry, counting from 0.
 */
public final class IndexedIterator implements Iterator {
    public final Iterator source;
    private int index;

    public IndexedIterator(Iterator source) {
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public final Object next() {
        return new IndexedEntry(this.index++, this.source.next());
    }
}
