// Stand-in for the execution server's trade message API: a replace event.
package lansaren.ember.message.trade;

public class MutableOrderReplaceEvent extends MutableOrderEvent implements OrderReplaceEvent {
    private String originalOrderId;

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    public void setOriginalOrderId(CharSequence originalOrderId) {
        this.originalOrderId = originalOrderId == null ? null : originalOrderId.toString();
    }

    public void copyFrom(OrderReplaceEvent source) {
        super.copyFrom(source);
        setOriginalOrderId(source.getOriginalOrderId());
    }

    @Override
    protected void appendIds(StringBuilder sb) {
        super.appendIds(sb);
        MessageText.text(sb, "originalOrderId", originalOrderId);
    }
}
