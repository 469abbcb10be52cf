// Stand-in for the tick database's trade model: the read-only view of an order cancel event.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelEventInfo extends OrderEventInfo {
    CharSequence getRequestId();

    CharSequence getReason();
}
