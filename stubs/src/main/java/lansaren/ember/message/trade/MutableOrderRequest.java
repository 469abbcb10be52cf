// Stand-in for the execution server's trade message API: the common part of order requests.
package lansaren.ember.message.trade;

public abstract class MutableOrderRequest extends MutableTradeApiRequest implements OrderRequest {
    private String orderId;
    private Side side;
    private String externalOrderId;

    @Override
    public CharSequence getOrderId() {
        return orderId;
    }

    public void setOrderId(CharSequence orderId) {
        this.orderId = orderId == null ? null : orderId.toString();
    }

    @Override
    public Side getSide() {
        return side;
    }

    @Override
    public boolean hasSide() {
        return side != null;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    @Override
    public CharSequence getExternalOrderId() {
        return externalOrderId;
    }

    @Override
    public boolean hasExternalOrderId() {
        return externalOrderId != null;
    }

    public void setExternalOrderId(CharSequence externalOrderId) {
        this.externalOrderId = externalOrderId == null ? null : externalOrderId.toString();
    }

    protected void copyFrom(OrderRequest source) {
        super.copyFrom(source);
        setOrderId(source.getOrderId());
        this.side = source.getSide();
        setExternalOrderId(source.getExternalOrderId());
    }

    @Override
    protected void appendIds(StringBuilder sb) {
        super.appendIds(sb);
        MessageText.text(sb, "orderId", orderId);
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "side", side);
        MessageText.text(sb, "externalOrderId", externalOrderId);
    }
}
