// Stand-in for the maker's utility library: schedules callbacks on the algorithm's clock (implemented by the host).
package lansaren.anvil.util.timer;

public interface Timer {

    /** Runs the callback with the context at the given epoch-ms time, and again at each time it returns. */
    <T> TimerJob schedule(long time, TimerCallback<T> callback, T context);
}
