// Stand-in for the maker's lang library: receives exceptions that a component reports instead of throwing.
package lansaren.util.lang;

public interface ExceptionHandler {
    void handle(Throwable error);
}
