// Stand-in for the maker's rtmath library: a mutable pair of decimals (longs), filled in by order book queries.
package rtmath.containers.generated;

public class DecimalLongDecimalLongPair {
    private long first;
    private long second;

    public long getFirst() {
        return first;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    public long getSecond() {
        return second;
    }

    public void setSecond(long second) {
        this.second = second;
    }
}
