// Stand-in for the maker's utility library: min, 2*min, 4*min, ... up to max.
package lansaren.anvil.util.delay;

public final class ExponentialDelay implements Delay {

    private final long min;
    private final long max;

    public ExponentialDelay(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public long getDelay(int failures) {
        long delay = min;
        for (int i = 1; i < failures && delay < max; i++)
            delay *= 2;
        return Math.min(delay, max);
    }
}
