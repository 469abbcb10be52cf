// Stand-in for the maker's rtmath library: a consumer of objects.
package rtmath.containers.interfaces;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}
