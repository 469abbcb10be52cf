// Stand-in for the execution server's algorithm API: a parent order an algorithm works through child orders.
package lansaren.ember.service.algorithm;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.data.InstrumentInfo;

import java.util.ArrayList;
import java.util.List;

public class AlgoOrder extends OrderBase {
    @SuppressWarnings("rawtypes")
    private final List<ChildOrder> activeChildren = new ArrayList<>();
    @Timestamp
    long submissionTime = Long.MIN_VALUE;
    int childCount;
    String cancelReason;
    String cancelRequestId;
    InstrumentInfo instrumentUpdate;

    @Override
    public void clear() {
        super.clear();
        activeChildren.clear();
        submissionTime = Long.MIN_VALUE;
        childCount = 0;
        cancelReason = cancelRequestId = null;
        instrumentUpdate = null;
    }

    /** The security metadata of the order's symbol when the order arrived, or null. */
    public InstrumentInfo getInstrumentUpdate() {
        return instrumentUpdate;
    }

    /** When the algorithm received the order. */
    @Timestamp
    public long getSubmissionTime() {
        return submissionTime;
    }

    /** The children not yet final, oldest first. */
    @SuppressWarnings("rawtypes")
    public List<ChildOrder> getActiveChildren() {
        return activeChildren;
    }

    public boolean hasActiveChildren() {
        return !activeChildren.isEmpty();
    }

    @SuppressWarnings("rawtypes")
    public boolean hasActiveChild(ChildOrder child) {
        return activeChildren.contains(child);
    }

    @SuppressWarnings("rawtypes")
    public void addActiveChild(ChildOrder child) {
        activeChildren.add(child);
    }

    @SuppressWarnings("rawtypes")
    public void removeActiveChild(ChildOrder child) {
        activeChildren.remove(child);
    }

    /** Called once with the order's final event (reject, cancel or the filling trade). */
    public void onDeactivate(OrderEvent finalEvent) {
    }

    /** The larger of the working and the last (pending) quantity. */
    @Decimal
    public long getMaxOrderQuantity() {
        return Decimal64Utils.max(getWorkingQuantity(), lastOrder.getQuantity());
    }

    /** What the active children still have open. */
    @Decimal
    public long getRemainingChildrenQuantity() {
        long sum = Decimal64Utils.ZERO;
        for (ChildOrder<?> child : activeChildren)
            sum = Decimal64Utils.add(sum, child.getRemainingQuantity());
        return sum;
    }

    /** As getRemainingChildrenQuantity, counting pending replaces at their larger quantity. */
    @Decimal
    public long getMaxRemainingChildrenQuantity() {
        long sum = Decimal64Utils.ZERO;
        for (ChildOrder<?> child : activeChildren)
            sum = Decimal64Utils.add(sum, child.getMaxRemainingQuantity());
        return sum;
    }

    @Decimal
    public long getWorkingChildrenQuantity() {
        long sum = Decimal64Utils.ZERO;
        for (ChildOrder<?> child : activeChildren)
            sum = Decimal64Utils.add(sum, child.getWorkingQuantity());
        return sum;
    }
}
