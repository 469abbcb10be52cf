// Stand-in for the tick database's trade model: the common part of order requests.
package lansaren.timebase.api.messages.trade;

public abstract class OrderRequest extends TradeApiMessage implements OrderRequestInfo {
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

    public void setSide(Side side) {
        this.side = side;
    }

    @Override
    public CharSequence getExternalOrderId() {
        return externalOrderId;
    }

    public void setExternalOrderId(CharSequence externalOrderId) {
        this.externalOrderId = externalOrderId == null ? null : externalOrderId.toString();
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "orderId", orderId);
        append(str, "side", side);
        append(str, "externalOrderId", externalOrderId);
    }
}
