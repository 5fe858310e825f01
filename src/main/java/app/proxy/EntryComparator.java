package app.proxy;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.collections.IndexedValue;

/**
 * Orders IndexedValue outbounds. 1: by the rank of their group in the given rank map;
 * 2: by the given comparator, then by original position, so equal ranks keep their order.
 */
public final class EntryComparator implements Comparator {
    private final int id;
    private final Object captured;

    public EntryComparator(int id, Object captured) {
        this.id = id;
        this.captured = captured;
    }

    @Override
    public final int compare(Object a, Object b) {
        if (this.id == 1) {
            LinkedHashMap ranks = (LinkedHashMap) this.captured;
            return Integer.compare(OutboundBuilder.outboundPriority(ranks, (IndexedValue) a),
                    OutboundBuilder.outboundPriority(ranks, (IndexedValue) b));
        }
        int byRank = ((Comparator) this.captured).compare(a, b);
        return byRank != 0 ? byRank : Integer.compare(((IndexedValue) a).getIndex(), ((IndexedValue) b).getIndex());
    }
}
