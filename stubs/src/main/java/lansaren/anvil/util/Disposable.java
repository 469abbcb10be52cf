// Stand-in for the maker's utility library: a resource with an open/close lifecycle.
package lansaren.anvil.util;

public interface Disposable extends AutoCloseable {

    void open();

    @Override
    void close();
}
