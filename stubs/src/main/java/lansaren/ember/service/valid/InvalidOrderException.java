// Stand-in for the execution server's order validation: an order that cannot be accepted; its message is the reject reason.
package lansaren.ember.service.valid;

public class InvalidOrderException extends RuntimeException {
    public InvalidOrderException(String message) {
        super(message);
    }
}
