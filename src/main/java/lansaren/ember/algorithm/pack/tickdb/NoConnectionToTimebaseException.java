/*
 * Shared stackless exception for a missing TimeBase output channel; returning null from
 * fillInStackTrace skips stack capture.
 */
package lansaren.ember.algorithm.pack.tickdb;

public class NoConnectionToTimebaseException extends RuntimeException {
    static final NoConnectionToTimebaseException INSTANCE = new NoConnectionToTimebaseException();

    NoConnectionToTimebaseException() {
        super("No connection to TimeBase");
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return null;
    }
}
