// Stand-in for the tick database's trade model: the writable view of an order reject event.
package lansaren.timebase.api.messages.trade;

public interface OrderRejectEventInterface extends OrderRejectEventInfo, OrderEventInterface {
}
