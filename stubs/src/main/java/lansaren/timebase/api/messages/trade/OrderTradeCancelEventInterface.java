// Stand-in for the tick database's trade model: the writable view of a trade cancel event.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeCancelEventInterface extends OrderTradeCancelEventInfo, OrderEventInterface {
}
