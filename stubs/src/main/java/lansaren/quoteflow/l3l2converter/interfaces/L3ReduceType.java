// Stand-in for the maker's order book library (quoteflow): what an L3 converter reduces quotes to.
package lansaren.quoteflow.l3l2converter.interfaces;

public enum L3ReduceType {
    /** Price levels: each level's total size and number of quotes. */
    L2
}
