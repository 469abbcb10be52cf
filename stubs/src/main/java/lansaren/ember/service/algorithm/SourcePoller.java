// Stand-in for the execution server's algorithm API: reads a stream's new messages when asked.
package lansaren.ember.service.algorithm;

public interface SourcePoller extends AutoCloseable {
    /** Passes up to the limit of the messages stored since the last poll to the consumer; returns how many. */
    int poll(int limit);

    @Override
    void close();
}
