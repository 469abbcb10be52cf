// Stand-in for the tick database's trade model: the read-only view of a pending new event.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingNewEventInfo extends OrderEventInfo {
}
