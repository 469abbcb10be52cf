// Stand-in for the maker's order book library (quoteflow): what a book does when an exchange's feed disconnects: keep its quotes (the default) or drop its book.
package lansaren.quoteflow.orderbook.interfaces;

public enum DisconnectBehaviour {
    KEEP_EXCHANGE, CLEAR_EXCHANGE
}
