// Stand-in for the tick database's trade model: an order restate event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderRestateEvent extends OrderEvent implements OrderRestateEventInterface {
    private OrderRestateReasonType execRestatementReason;

    @Override
    public OrderRestateReasonType getExecRestatementReason() {
        return execRestatementReason;
    }

    public void setExecRestatementReason(OrderRestateReasonType execRestatementReason) {
        this.execRestatementReason = execRestatementReason;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "execRestatementReason", execRestatementReason);
    }
}
