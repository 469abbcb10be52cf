// Stand-in for the maker's utility library: a clock in epoch milliseconds.
package lansaren.anvil.util.clock;

public interface EpochClock {

    long time();
}
