// Stand-in for the maker's utility library: makes named counters (Counter::new will do).
package lansaren.anvil.util.counter;

@FunctionalInterface
public interface CounterFactory {

    Counter newCounter(String name);
}
