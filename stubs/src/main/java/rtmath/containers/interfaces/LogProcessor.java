// Stand-in for the maker's rtmath library: where a component (e.g. the order book) sends its log messages.
package rtmath.containers.interfaces;

@FunctionalInterface
public interface LogProcessor {
    /** error is true for an error, false for a warning or information. */
    void log(boolean error, CharSequence message);
}
