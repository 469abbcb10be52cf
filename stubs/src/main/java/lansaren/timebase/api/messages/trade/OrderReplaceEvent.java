// Stand-in for the tick database's trade model: an order replace event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderReplaceEvent extends OrderEvent implements OrderReplaceEventInterface {
    private String originalOrderId;

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    public void setOriginalOrderId(CharSequence originalOrderId) {
        this.originalOrderId = originalOrderId == null ? null : originalOrderId.toString();
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "originalOrderId", originalOrderId);
    }
}
