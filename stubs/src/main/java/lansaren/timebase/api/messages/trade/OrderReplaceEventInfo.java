// Stand-in for the tick database's trade model: the read-only view of an order replace event.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceEventInfo extends OrderEventInfo {
    CharSequence getOriginalOrderId();
}
