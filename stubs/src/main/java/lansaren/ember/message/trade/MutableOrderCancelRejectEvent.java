// Stand-in for the execution server's trade message API: a cancel reject event.
package lansaren.ember.message.trade;

public class MutableOrderCancelRejectEvent extends MutableOrderEvent implements OrderCancelRejectEvent {
    private String requestId;
    private String reason;
    private int lansarenRejectCode = Integer.MIN_VALUE;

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
    public int getLansarenRejectCode() {
        return lansarenRejectCode;
    }

    public void setLansarenRejectCode(int lansarenRejectCode) {
        this.lansarenRejectCode = lansarenRejectCode;
    }

    public void copyFrom(OrderCancelRejectEvent source) {
        super.copyFrom(source);
        setRequestId(source.getRequestId());
        setReason(source.getReason());
        this.lansarenRejectCode = source.getLansarenRejectCode();
    }

    @Override
    public void reuse() {
        super.reuse();
        requestId = null;
        reason = null;
        lansarenRejectCode = Integer.MIN_VALUE;
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "requestId", requestId);
        MessageText.text(sb, "reason", reason);
        MessageText.number(sb, "lansarenRejectCode", lansarenRejectCode);
    }
}
