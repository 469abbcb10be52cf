// Stand-in for the maker's collections library: an array-backed ObjectList (a java.util.ArrayList).
package lansaren.util.collections.generated;

import java.util.ArrayList;

public class ObjectArrayList<T> extends ArrayList<T> implements ObjectList<T> {
    public ObjectArrayList() {
    }

    public ObjectArrayList(int capacity) {
        super(capacity);
    }

    public T getObjectNoRangeCheck(int index) {
        return get(index);
    }
}
