// Stand-in for the tick database's trade model: the writable view of a trade correct event.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeCorrectEventInterface extends OrderTradeCorrectEventInfo, OrderEventInterface {
}
