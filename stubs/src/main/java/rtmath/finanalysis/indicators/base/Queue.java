// Stand-in for the maker's rtmath library: values kept for a sliding time window, with their count and sum.
package rtmath.finanalysis.indicators.base;

import java.util.ArrayDeque;

public class Queue {
    private final long period;
    private final ArrayDeque<double[]> entries = new ArrayDeque<>(); // {value, time}
    private double sum;

    /** period: how long (in the time unit of put, e.g. ms) a value stays in the window. */
    public Queue(long period) {
        this.period = period;
    }

    /** Adds a value at the given time and drops values older than time - period. */
    public void put(double value, long time) {
        entries.addLast(new double[] {value, time});
        sum += value;
        while (!entries.isEmpty() && entries.peekFirst()[1] <= time - period)
            sum -= entries.pollFirst()[0];
    }

    public int count() {
        return entries.size();
    }

    public double sum() {
        return sum;
    }
}
