// Stand-in for the execution server's trade message API: an order restate event.
package lansaren.ember.message.trade;

public class MutableOrderRestateEvent extends MutableOrderEvent implements OrderRestateEvent {
    private OrderRestateReasonType execRestatementReason;

    @Override
    public OrderRestateReasonType getExecRestatementReason() {
        return execRestatementReason;
    }

    public void setExecRestatementReason(OrderRestateReasonType execRestatementReason) {
        this.execRestatementReason = execRestatementReason;
    }

    public void copyFrom(OrderRestateEvent source) {
        super.copyFrom(source);
        this.execRestatementReason = source.getExecRestatementReason();
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "execRestatementReason", execRestatementReason);
    }
}
