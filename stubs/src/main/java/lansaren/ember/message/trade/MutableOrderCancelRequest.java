// Stand-in for the execution server's trade message API: a cancel request.
package lansaren.ember.message.trade;

public class MutableOrderCancelRequest extends MutableOrderRequest implements OrderCancelRequest {
    private String requestId;
    private String reason;

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    @Override
    public boolean hasRequestId() {
        return requestId != null;
    }

    public void setRequestId(CharSequence requestId) {
        this.requestId = requestId == null ? null : requestId.toString();
    }

    @Override
    public CharSequence getReason() {
        return reason;
    }

    @Override
    public boolean hasReason() {
        return reason != null;
    }

    public void setReason(CharSequence reason) {
        this.reason = reason == null ? null : reason.toString();
    }

    public void copyFrom(OrderCancelRequest source) {
        super.copyFrom(source);
        setRequestId(source.getRequestId());
        setReason(source.getReason());
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "requestId", requestId);
        MessageText.text(sb, "reason", reason);
    }
}
