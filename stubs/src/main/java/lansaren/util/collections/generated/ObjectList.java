// Stand-in for the maker's collections library: a read-only indexed list.
package lansaren.util.collections.generated;

public interface ObjectList<T> {
    int size();

    T get(int index);
}
