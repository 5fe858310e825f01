package app.proxy;

import java.util.List;

public final class StateBundle {
    public final List items;
    public final List names;
    public final List values;
    public List pendingItems;
    public List archivedItems;
    public final LazyValue firstFlow;
    public final LazyValue secondFlow;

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
        // All five list fields are assigned before this is handed to the handlers, so whatever
        // they read through it is already set.
        BundleInitializer firstHandler = new BundleInitializer(this, 0);
        this.firstFlow = new LazyValue(firstHandler);
        // Index 1 builds the second flow; index 0 the first.
        BundleInitializer secondHandler = new BundleInitializer(this, 1);
        this.secondFlow = new LazyValue(secondHandler);
    }
}
