// Stand-in for the maker's collections library: same as CharSequenceToObjectMap (lookup by content), typed by key.
package lansaren.util.collections;

public class CharSeqToObjMap<K extends CharSequence, V> extends CharSequenceToObjectMap<V> {
}
