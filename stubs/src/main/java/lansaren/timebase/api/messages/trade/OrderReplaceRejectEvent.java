// Stand-in for the tick database's trade model: a replace reject event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderReplaceRejectEvent extends OrderEvent implements OrderReplaceRejectEventInterface {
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

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "originalOrderId", originalOrderId);
        append(str, "reason", reason);
        append(str, "lansarenRejectCode", lansarenRejectCode == Integer.MIN_VALUE ? null : lansarenRejectCode);
    }
}
