// Stand-in for the maker's utility library: min, min + step, min + 2*step, ... up to max.
package lansaren.anvil.util.delay;

public final class LinearDelay implements Delay {

    private final long min;
    private final long max;
    private final long step;

    public LinearDelay(long min, long max, long step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    @Override
    public long getDelay(int failures) {
        return Math.min(max, min + Math.max(failures - 1, 0) * step);
    }
}
