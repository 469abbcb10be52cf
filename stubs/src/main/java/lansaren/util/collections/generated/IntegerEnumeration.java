// Stand-in for the maker's collections library: an enumeration of int keys.
package lansaren.util.collections.generated;

public interface IntegerEnumeration {
    boolean hasMoreElements();

    int nextIntElement();
}
