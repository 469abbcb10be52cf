// Stand-in for the maker's collections library: a map from int keys to objects, in insertion order.
package lansaren.util.collections.generated;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntegerToObjectHashMap<V> implements Iterable<V> {
    private final Map<Integer, V> map = new LinkedHashMap<>();

    /** A null value is stored like any other: size, keys and iteration count it. */
    public void put(int key, V value) {
        map.put(key, value);
    }

    public V get(int key, V defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    public int size() {
        return map.size();
    }

    public IntegerEnumeration keys() {
        Iterator<Integer> it = map.keySet().iterator();
        return new IntegerEnumeration() {
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public int nextIntElement() {
                return it.next();
            }
        };
    }

    @Override
    public Iterator<V> iterator() {
        return map.values().iterator();
    }
}
