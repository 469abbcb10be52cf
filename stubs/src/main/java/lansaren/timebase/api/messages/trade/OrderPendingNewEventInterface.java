// Stand-in for the tick database's trade model: the writable view of a pending new event.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingNewEventInterface extends OrderPendingNewEventInfo, OrderEventInterface {
}
