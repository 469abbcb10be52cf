// Stand-in for the tick database's trade model: a trade correct event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderTradeCorrectEvent extends OrderEvent implements OrderTradeCorrectEventInterface {
}
