/*
 * Holds five lists of state and two lazily computed values. Each value is built on first access by
 * a BundleInitializer that gets this bundle and a selector: 0 for firstFlow and 1 for secondFlow.
 */
package app.proxy;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class StateBundle {
    public final List items;
    public final List names;
    public final List values;
    /**
     * Not final, so these two lists can be replaced after construction.
     */
    public List pendingItems;
    public List archivedItems;
    public final Lazy firstFlow;
    public final Lazy secondFlow;

    public StateBundle(
            List items,
            List names,
            List values,
            List pendingItems,
            List archivedItems
    ) {
        this.items = items;
        this.names = names;
        this.values = values;
        this.pendingItems = pendingItems;
        this.archivedItems = archivedItems;
        // The fields are assigned before the initializers are created, so the lazies see the lists
        // the bundle was constructed with.
        BundleInitializer firstHandler = new BundleInitializer(this, 0);
        this.firstFlow = LazyKt.lazy(firstHandler);
        BundleInitializer secondHandler = new BundleInitializer(this, 1);
        this.secondFlow = LazyKt.lazy(secondHandler);
    }
}
