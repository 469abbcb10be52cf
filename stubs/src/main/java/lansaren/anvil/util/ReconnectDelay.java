// Stand-in for the maker's utility library: paces reconnect attempts after failures.
package lansaren.anvil.util;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.delay.Delay;

/**
 * Expired (a try is allowed) until a failure; after the n-th failure in a row the next try waits
 * delay.getDelay(n) ms from that failure. A success resets the count. A failure reported while a wait
 * already runs and no try was made is not counted again.
 */
public final class ReconnectDelay {

    private final EpochClock clock;
    private final Delay delay;
    private int failures;
    private boolean trying;
    private long nextTry = Long.MIN_VALUE;

    public ReconnectDelay(EpochClock clock, Delay delay) {
        this.clock = clock;
        this.delay = delay;
    }

    public boolean expired() {
        return clock.time() >= nextTry;
    }

    public void onTry() {
        trying = true;
    }

    public void onSuccess() {
        trying = false;
        failures = 0;
        nextTry = Long.MIN_VALUE;
    }

    public void onFail() {
        if (trying || expired())
            nextTry = clock.time() + delay.getDelay(++failures);
        trying = false;
    }
}
