// Stand-in for the tick database's trade model: the read-only view of a pending cancel event.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingCancelEventInfo extends OrderEventInfo {
}
