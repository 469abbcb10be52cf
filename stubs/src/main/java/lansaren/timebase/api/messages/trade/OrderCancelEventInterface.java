// Stand-in for the tick database's trade model: the writable view of an order cancel event.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelEventInterface extends OrderCancelEventInfo, OrderEventInterface {
}
