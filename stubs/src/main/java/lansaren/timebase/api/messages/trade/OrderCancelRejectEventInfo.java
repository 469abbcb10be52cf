// Stand-in for the tick database's trade model: the read-only view of a cancel reject event.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRejectEventInfo extends OrderEventInfo {
    CharSequence getRequestId();

    CharSequence getReason();

    int getLansarenRejectCode();
}
