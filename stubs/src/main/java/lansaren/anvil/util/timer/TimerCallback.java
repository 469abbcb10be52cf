// Stand-in for the maker's utility library: code a Timer runs when its time comes.
package lansaren.anvil.util.timer;

@FunctionalInterface
public interface TimerCallback<T> {

    /** Returns the next time to run again (epoch ms), or Long.MIN_VALUE to stop. */
    long onTimer(long now, T context);
}
