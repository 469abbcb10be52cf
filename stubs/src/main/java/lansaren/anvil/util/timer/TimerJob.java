// Stand-in for the maker's utility library: a scheduled timer callback.
package lansaren.anvil.util.timer;

public interface TimerJob {

    /** The callback will not run (again). */
    void cancel();
}
