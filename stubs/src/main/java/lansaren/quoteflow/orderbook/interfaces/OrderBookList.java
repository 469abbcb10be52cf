// Stand-in for the maker's order book library (quoteflow): a read-only list of book items, best first.
package lansaren.quoteflow.orderbook.interfaces;

public interface OrderBookList<T> extends Iterable<T> {
    int size();

    T getObjectAt(int index);

    boolean isEmpty();
}
