// Stand-in for the tick database's universal market data format: a top-of-book entry: the best price and size of one side of one exchange.
package lansaren.timebase.api.messages.universal;

public class L1Entry extends BasePriceEntry implements L1EntryInterface {
}
