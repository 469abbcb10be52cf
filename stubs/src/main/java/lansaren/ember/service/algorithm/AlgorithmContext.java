// Stand-in for the execution server's algorithm API: what the server gives an algorithm it creates.
package lansaren.ember.service.algorithm;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.timer.Timer;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.gflog.Log;

public interface AlgorithmContext {
    /** The algorithm's name, encoded with AlphanumericCodec. */
    @Alphanumeric
    long getId();

    String getName();

    EpochClock getClock();

    /** Runs callbacks on the clock's time. */
    Timer getTimer();

    Log getLogger();

    /** Takes the algorithm's requests to their destinations and its events to their clients. */
    OrderMessageHandler getOMS();

    /** The configured market data subscription, or null. */
    MarketSubscription getMarketSubscription();
}
