// Stand-in for the maker's order book library (quoteflow): whether an L2 update's quote id replaces the level's id (REWRITE, the default) or only fills a missing one.
package lansaren.quoteflow.orderbook.interfaces;

public enum L2QuoteIdMode {
    REWRITE, NO_REWRITE_IF_EXIST
}
