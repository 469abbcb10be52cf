// Stand-in for the maker's collections library: same as CharSequenceToObjectMap (lookup by content).
package lansaren.util.collections;

public class CharSequenceToObjectMapQuick<V> extends CharSequenceToObjectMap<V> {
}
