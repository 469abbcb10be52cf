// Stand-in for the execution server's trade message API: an order reject event.
package lansaren.ember.message.trade;

public class MutableOrderRejectEvent extends MutableOrderEvent implements OrderRejectEvent {
    private String reason;
    private int lansarenRejectCode = Integer.MIN_VALUE;
    private String vendorRejectCode;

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

    @Override
    public CharSequence getVendorRejectCode() {
        return vendorRejectCode;
    }

    public void setVendorRejectCode(CharSequence vendorRejectCode) {
        this.vendorRejectCode = vendorRejectCode == null ? null : vendorRejectCode.toString();
    }

    public void copyFrom(OrderRejectEvent source) {
        super.copyFrom(source);
        setReason(source.getReason());
        this.lansarenRejectCode = source.getLansarenRejectCode();
        setVendorRejectCode(source.getVendorRejectCode());
    }

    @Override
    public void reuse() {
        super.reuse();
        reason = null;
        lansarenRejectCode = Integer.MIN_VALUE;
        vendorRejectCode = null;
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "reason", reason);
        MessageText.number(sb, "lansarenRejectCode", lansarenRejectCode);
        MessageText.text(sb, "vendorRejectCode", vendorRejectCode);
    }
}
