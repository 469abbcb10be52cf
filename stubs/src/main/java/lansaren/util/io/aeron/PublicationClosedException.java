// Stand-in for the maker's messaging library: thrown when sending to a publication (channel) that is closed.
package lansaren.util.io.aeron;

public class PublicationClosedException extends RuntimeException {
    public PublicationClosedException(String message) {
        super(message);
    }
}
