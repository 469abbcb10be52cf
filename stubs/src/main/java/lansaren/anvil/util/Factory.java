// Stand-in for the maker's utility library: creates new instances.
package lansaren.anvil.util;

@FunctionalInterface
public interface Factory<T> {

    T create();
}
