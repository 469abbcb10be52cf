// Stand-in for the tick database's trade model: an order reject event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderRejectEvent extends OrderEvent implements OrderRejectEventInterface {
    private String reason;
    private int lansarenRejectCode = Integer.MIN_VALUE;
    private String vendorRejectCode;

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
    public CharSequence getVendorRejectCode() {
        return vendorRejectCode;
    }

    public void setVendorRejectCode(CharSequence vendorRejectCode) {
        this.vendorRejectCode = vendorRejectCode == null ? null : vendorRejectCode.toString();
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "reason", reason);
        append(str, "lansarenRejectCode", lansarenRejectCode == Integer.MIN_VALUE ? null : lansarenRejectCode);
        append(str, "vendorRejectCode", vendorRejectCode);
    }
}
