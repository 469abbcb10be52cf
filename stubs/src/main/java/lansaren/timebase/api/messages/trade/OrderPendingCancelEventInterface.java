// Stand-in for the tick database's trade model: the writable view of a pending cancel event.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingCancelEventInterface extends OrderPendingCancelEventInfo, OrderEventInterface {
}
