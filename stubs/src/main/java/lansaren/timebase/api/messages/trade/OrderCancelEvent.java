// Stand-in for the tick database's trade model: an order cancel event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderCancelEvent extends OrderEvent implements OrderCancelEventInterface {
    private String requestId;
    private String reason;

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    public void setRequestId(CharSequence requestId) {
        this.requestId = requestId == null ? null : requestId.toString();
    }

    @Override
    public CharSequence getReason() {
        return reason;
    }

    public void setReason(CharSequence reason) {
        this.reason = reason == null ? null : reason.toString();
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "requestId", requestId);
        append(str, "reason", reason);
    }
}
