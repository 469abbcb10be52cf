// Stand-in for the tick database's trade model: the writable view of a cancel reject event.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRejectEventInterface extends OrderCancelRejectEventInfo, OrderEventInterface {
}
