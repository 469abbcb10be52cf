// Stand-in for the tick database's trade model: the read-only view of a pending replace event.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingReplaceEventInfo extends OrderEventInfo {
    CharSequence getOriginalOrderId();
}
