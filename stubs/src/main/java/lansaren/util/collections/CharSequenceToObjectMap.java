// Stand-in for the maker's collections library: a map keyed by CharSequence content (keys are kept as Strings), in insertion order.
package lansaren.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CharSequenceToObjectMap<V> implements Iterable<V> {
    private final Map<String, V> map = new LinkedHashMap<>();

    private static String key(CharSequence key) {
        return key == null ? null : key.toString();
    }

    public V get(CharSequence key) {
        return map.get(key(key));
    }

    public V get(CharSequence key, V defaultValue) {
        return map.getOrDefault(key(key), defaultValue);
    }

    public void put(CharSequence key, V value) {
        map.put(key(key), value);
    }

    /** Puts the value and returns the one it replaced, or defaultValue when the key was new. */
    public V putAndGet(CharSequence key, V value, V defaultValue) {
        String k = key(key);
        V old = map.containsKey(k) ? map.get(k) : defaultValue;
        map.put(k, value);
        return old;
    }

    public V remove(CharSequence key) {
        return map.remove(key(key));
    }

    public int size() {
        return map.size();
    }

    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Iterator<V> iterator() {
        return map.values().iterator();
    }

    public ElementsEnumeration<V> elements() {
        Iterator<V> it = iterator();
        return new ElementsEnumeration<>() {
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public V nextElement() {
                return it.next();
            }
        };
    }
}
