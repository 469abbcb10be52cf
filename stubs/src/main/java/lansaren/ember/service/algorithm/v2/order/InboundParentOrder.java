// Stand-in for the execution server's algorithm API (v2): an order a client sent, worked through outbound child orders.
package lansaren.ember.service.algorithm.v2.order;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.service.data.InstrumentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

public class InboundParentOrder extends Order {
    private final List<OutboundChildOrder> activeChildren = new ArrayList<>();
    private InstrumentInfo instrument;
    @Timestamp
    private long submissionTime = Long.MIN_VALUE;
    private int childCount;
    private CharSequence traderGroup;

    @Override
    public void clear() {
        super.clear();
        activeChildren.clear();
        instrument = null;
        submissionTime = Long.MIN_VALUE;
        childCount = 0;
        traderGroup = null;
    }

    /** Host: the security metadata of the order's symbol (null: unknown, and then the order has no symbol), and when it came. */
    public void setInstrument(InstrumentInfo instrument, @Timestamp long submissionTime) {
        this.instrument = instrument;
        this.submissionTime = submissionTime;
        if (instrument == null)
            setSymbol(null);
    }

    /** Host: the id of the next child, "workingOrderId-n" with n counting from 1. */
    public String nextChildOrderId() {
        return getWorkingOrderId() + "-" + ++childCount;
    }

    public InstrumentInfo getInstrument() {
        return instrument;
    }

    /** Host: the group of the order's trader. */
    public void setTraderGroup(CharSequence traderGroup) {
        this.traderGroup = traderGroup;
    }

    public CharSequence getTraderGroup() {
        return traderGroup;
    }

    @Timestamp
    public long getSubmissionTime() {
        return submissionTime;
    }

    /** Called once, after the order's final event went out. */
    public void onDeactivate() {
    }

    /** The children not yet final, oldest first. */
    public List<OutboundChildOrder> getActiveChildren() {
        return activeChildren;
    }

    public boolean hasActiveChildren() {
        return !activeChildren.isEmpty();
    }

    public void addActiveChild(OutboundChildOrder child) {
        activeChildren.add(child);
    }

    public void removeActiveChild(OutboundChildOrder child) {
        activeChildren.remove(child);
    }

    /** What the active children still have open. */
    @Decimal
    public long getRemainingChildrenQuantity() {
        return sum(Order::getRemainingQuantity);
    }

    /** As getRemainingChildrenQuantity, counting pending replaces at their larger quantity. */
    @Decimal
    public long getMaxRemainingChildrenQuantity() {
        return sum(Order::getMaxRemainingQuantity);
    }

    @Decimal
    public long getWorkingChildrenQuantity() {
        return sum(Order::getWorkingQuantity);
    }

    private long sum(ToLongFunction<Order> quantity) {
        long sum = Decimal64Utils.ZERO;
        for (OutboundChildOrder child : activeChildren)
            sum = Decimal64Utils.add(sum, quantity.applyAsLong(child));
        return sum;
    }
}
