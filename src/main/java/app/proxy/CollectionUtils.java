package app.proxy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * The kotlin-stdlib collection, array and map functions the decompiled code calls. The other
 * class names below reach the same methods (static methods are inherited).
 */
class CollectionUtils {

    @SafeVarargs
    static <T> List<T> listOf(T... items) {
        return CollectionsKt.listOf(items);
    }

    static <T> List<T> listOf(T item) {
        return CollectionsKt.listOf(item);
    }

    @SafeVarargs
    static <T> ArrayList<T> arrayListOf(T... items) {
        return CollectionsKt.arrayListOf(items);
    }

    @SafeVarargs
    static <T> Set<T> setOf(T... items) {
        return SetsKt.setOf(items);
    }

    static <T> Set<T> toSet(T[] items) {
        return ArraysKt.toSet(items);
    }

    static boolean contains(char[] chars, char c) {
        return ArraysKt.contains(chars, c);
    }

    @SafeVarargs
    static <K, V> LinkedHashMap<K, V> linkedMapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.linkedMapOf(pairs);
    }

    static <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    static <T> List<T> distinct(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    static <T> T first(List<? extends T> items) {
        return CollectionsKt.first(items);
    }

    static <T> T last(List<? extends T> items) {
        return CollectionsKt.last(items);
    }

    // Kotlin's plus always builds a new ArrayList.
    static <T> ArrayList<T> plus(Collection<? extends T> items, Iterable<? extends T> more) {
        return (ArrayList<T>) CollectionsKt.plus((Collection<T>) items, (Iterable<T>) more);
    }

    static <T> ArrayList<T> plus(Collection<? extends T> items, T item) {
        return (ArrayList<T>) CollectionsKt.plus((Collection<T>) items, item);
    }

    static <T> ArrayList<T> addServerRoutes(Collection<? extends T> items, T item) {
        return plus(items, item);
    }

    static IndexedIterable withIndex(Iterable<?> items) {
        return new IndexedIterable(items);
    }

    /**
     * joinToString; mask marks the arguments the decompiled call left at their defaults (bit 1
     * prefix, bit 2 postfix; limit and truncated are always left so).
     */
    static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, -1, "...", transform);
    }

    /** joinToString over the indices 0 until count. */
    static String join(int count, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        return joinToString(RangesKt.until(0, count), separator, prefix, postfix, transform, mask);
    }

    static int collectionSizeOrDefault(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    static int collectionSize(Iterable<?> items) {
        return collectionSizeOrDefault(items);
    }

    static int sizeOf(Iterable<?> items) {
        return collectionSizeOrDefault(items);
    }

    static int capacityOf(Iterable<?> items) {
        return collectionSizeOrDefault(items);
    }

    static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}

class CollectionOps extends CollectionUtils {}

class CollectionFactory extends CollectionUtils {}

class Lists extends CollectionUtils {}

class ListUtils extends CollectionUtils {}

class ListUtil extends CollectionUtils {}

class IterableOps extends CollectionUtils {}

class ArrayUtils extends CollectionUtils {}

class Maps extends CollectionUtils {}

class CollectionSizes extends CollectionUtils {}

class CollectionHelpers extends CollectionUtils {}

class Sizes extends CollectionUtils {}

class IterableUtil extends CollectionUtils {}

class MapSizes extends CollectionUtils {}

/** What withIndex gives: each element with its index (kotlin's IndexingIterable). */
final class IndexedIterable implements Iterable<Object> {
    final Iterable<?> source;

    IndexedIterable(Iterable<?> source) {
        this.source = source;
    }

    @Override
    public Iterator<Object> iterator() {
        return new IndexedIterator(source.iterator());
    }
}

final class IndexedIterator implements Iterator<Object> {
    final Iterator<?> source;
    int index;

    IndexedIterator(Iterator<?> source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        return new IndexedItem(index++, source.next());
    }
}

/** An element with its index (kotlin's IndexedValue); IndexedItem is the same type. */
class IndexedEntry {
    final int index;
    final Object value;

    IndexedEntry(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    int index() {
        return index;
    }

    Object value() {
        return value;
    }
}

final class IndexedItem extends IndexedEntry {
    IndexedItem(int index, Object value) {
        super(index, value);
    }
}

/** The empty list (kotlin's EmptyList). */
class EmptyLists extends AbstractList<Object> implements RandomAccess {
    static final EmptyLists INSTANCE = new EmptyLists();
    static final EmptyLists EMPTY = INSTANCE;

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + '.');
    }

    @Override
    public int size() {
        return 0;
    }
}
