// Stand-in for the maker's cluster service messages: a service's reply to a shutdown request.
package lansaren.anvil.message;

public interface ShutdownResponse {
}
