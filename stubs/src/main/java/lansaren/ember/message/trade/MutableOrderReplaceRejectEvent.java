// Stand-in for the execution server's trade message API: a replace reject event.
package lansaren.ember.message.trade;

public class MutableOrderReplaceRejectEvent extends MutableOrderEvent implements OrderReplaceRejectEvent {
    private String originalOrderId;
    private String reason;
    private int lansarenRejectCode = Integer.MIN_VALUE;

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    public void setOriginalOrderId(CharSequence originalOrderId) {
        this.originalOrderId = originalOrderId == null ? null : originalOrderId.toString();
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

    public void copyFrom(OrderReplaceRejectEvent source) {
        super.copyFrom(source);
        setOriginalOrderId(source.getOriginalOrderId());
        setReason(source.getReason());
        this.lansarenRejectCode = source.getLansarenRejectCode();
    }

    @Override
    public void reuse() {
        super.reuse();
        originalOrderId = null;
        reason = null;
        lansarenRejectCode = Integer.MIN_VALUE;
    }

    @Override
    protected void appendIds(StringBuilder sb) {
        super.appendIds(sb);
        MessageText.text(sb, "originalOrderId", originalOrderId);
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "reason", reason);
        MessageText.number(sb, "lansarenRejectCode", lansarenRejectCode);
    }
}
