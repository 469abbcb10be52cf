// Stand-in for the tick database's trade model: the read-only view of a cancel request.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRequestInfo extends OrderRequestInfo {
    CharSequence getRequestId();

    CharSequence getReason();
}
