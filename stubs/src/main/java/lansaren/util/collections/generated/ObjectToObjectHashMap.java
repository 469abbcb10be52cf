// Stand-in for the maker's collections library: a map from objects to objects; CharSequence keys match by content.
package lansaren.util.collections.generated;

import java.util.HashMap;
import java.util.Map;

public class ObjectToObjectHashMap<K, V> {
    private final Map<Object, V> map = new HashMap<>();

    private static Object key(Object key) {
        return key instanceof CharSequence ? key.toString() : key;
    }

    public V get(K key, V defaultValue) {
        return map.getOrDefault(key(key), defaultValue);
    }

    public void put(K key, V value) {
        map.put(key(key), value);
    }
}
