// Stand-in for the maker's utility library: a pool of reusable objects (single-threaded).
package lansaren.anvil.util;

import java.util.ArrayDeque;
import java.util.List;

public final class ObjectPool<T> {

    private final ArrayDeque<T> free;
    private final Factory<T> factory;

    public ObjectPool(int initialCapacity, Factory<T> factory) {
        this.free = new ArrayDeque<>(initialCapacity);
        this.factory = factory;
    }

    /** A released object, or a new one from the factory when none is free. */
    public T borrow() {
        T item = free.pollLast();
        return item != null ? item : factory.create();
    }

    public void release(T item) {
        free.addLast(item);
    }

    /** Releases every item of the list, then empties the list. */
    public void releaseAndClean(List<T> items) {
        for (int i = 0; i < items.size(); i++)
            release(items.get(i));
        items.clear();
    }
}
