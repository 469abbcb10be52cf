// Stand-in for the tick database's trade model: the read-only view of a replace reject event.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRejectEventInfo extends OrderEventInfo {
    CharSequence getOriginalOrderId();

    CharSequence getReason();

    int getLansarenRejectCode();
}
