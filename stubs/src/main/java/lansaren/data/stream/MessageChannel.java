// Stand-in for the maker's stream library: where messages are sent.
package lansaren.data.stream;

public interface MessageChannel<T> extends AutoCloseable {
    void send(T message);

    @Override
    void close();
}
