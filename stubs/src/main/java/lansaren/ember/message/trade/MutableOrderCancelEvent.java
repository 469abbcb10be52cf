// Stand-in for the execution server's trade message API: an order cancel event.
package lansaren.ember.message.trade;

public class MutableOrderCancelEvent extends MutableOrderEvent implements OrderCancelEvent {
    private String requestId;
    private String reason;
    private CancelType cancelType;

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

    @Override
    public boolean hasReason() {
        return reason != null;
    }

    public void setReason(CharSequence reason) {
        this.reason = reason == null ? null : reason.toString();
    }

    @Override
    public CancelType getCancelType() {
        return cancelType;
    }

    public void setCancelType(CancelType cancelType) {
        this.cancelType = cancelType;
    }

    public void copyFrom(OrderCancelEvent source) {
        super.copyFrom(source);
        setRequestId(source.getRequestId());
        setReason(source.getReason());
        this.cancelType = source.getCancelType();
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "requestId", requestId);
        MessageText.text(sb, "reason", reason);
        MessageText.text(sb, "cancelType", cancelType);
    }
}
