// Stand-in for the tick database's trade model: a cancel reject event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderCancelRejectEvent extends OrderEvent implements OrderCancelRejectEventInterface {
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
        append(str, "requestId", requestId);
        append(str, "reason", reason);
        append(str, "lansarenRejectCode", lansarenRejectCode == Integer.MIN_VALUE ? null : lansarenRejectCode);
    }
}
