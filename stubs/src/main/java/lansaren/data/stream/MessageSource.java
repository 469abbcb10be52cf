// Stand-in for the maker's stream library: where messages are read, one at a time.
package lansaren.data.stream;

public interface MessageSource<T> extends AutoCloseable {
    boolean next();

    T getMessage();

    @Override
    void close();
}
