// Stand-in for the maker's utility library: a named value published for monitoring.
package lansaren.anvil.util.counter;

public final class Counter {

    private final String name;
    private volatile long value;

    public Counter(String name) {
        this.name = name;
    }

    public void setOrdered(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }
}
