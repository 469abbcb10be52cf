// Stand-in for the maker's utility library: a wait that grows with the number of failures.
package lansaren.anvil.util.delay;

/** Stateless, so one instance may serve several users. */
public interface Delay {

    /** Milliseconds to wait after the given number (1 or more) of failures in a row. */
    long getDelay(int failures);
}
