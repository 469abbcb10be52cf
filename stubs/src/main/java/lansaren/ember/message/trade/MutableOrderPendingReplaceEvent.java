// Stand-in for the execution server's trade message API: a pending-replace event.
package lansaren.ember.message.trade;

public class MutableOrderPendingReplaceEvent extends MutableOrderEvent implements OrderPendingReplaceEvent {
    private String originalOrderId;

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    public void setOriginalOrderId(CharSequence originalOrderId) {
        this.originalOrderId = originalOrderId == null ? null : originalOrderId.toString();
    }

    public void copyFrom(OrderPendingReplaceEvent source) {
        super.copyFrom(source);
        setOriginalOrderId(source.getOriginalOrderId());
    }

    @Override
    protected void appendIds(StringBuilder sb) {
        super.appendIds(sb);
        MessageText.text(sb, "originalOrderId", originalOrderId);
    }
}
