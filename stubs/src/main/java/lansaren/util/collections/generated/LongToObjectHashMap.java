// Stand-in for the maker's collections library: a map from long keys to objects, in insertion order.
package lansaren.util.collections.generated;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class LongToObjectHashMap<V> {
    private final Map<Long, V> map = new LinkedHashMap<>();

    public V get(long key, V defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    public void put(long key, V value) {
        map.put(key, value);
    }

    /** Passes every value to the consumer. */
    public void forEach(Consumer<? super V> consumer) {
        map.values().forEach(consumer);
    }
}
