// Stand-in for the maker's collections library: an enumeration over a map's values.
package lansaren.util.collections;

public interface ElementsEnumeration<V> extends java.util.Enumeration<V> {
}
