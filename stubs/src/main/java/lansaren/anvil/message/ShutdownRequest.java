// Stand-in for the maker's cluster service messages: a request to shut a service down.
package lansaren.anvil.message;

public interface ShutdownRequest {
}
