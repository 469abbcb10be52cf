// Stand-in for the tick database's trade model: a trade cancel event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderTradeCancelEvent extends OrderEvent implements OrderTradeCancelEventInterface {
}
