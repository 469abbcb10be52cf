// Stand-in for the maker's order book library (quoteflow): the quotes at one price.
package lansaren.quoteflow.orderbook.interfaces;

import rtmath.containers.BufferedLinkedList;

public interface OrderBookLevel {
    long getPrice();

    /** Sum of the quotes' sizes. */
    long getSize();

    BufferedLinkedList<OrderBookQuote> getQuotes();
}
