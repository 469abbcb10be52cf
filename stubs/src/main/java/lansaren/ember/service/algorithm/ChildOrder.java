// Stand-in for the execution server's algorithm API: an order an algorithm sent for one of its parent orders.
package lansaren.ember.service.algorithm;

import lansaren.ember.message.trade.OrderEvent;

public class ChildOrder<P extends AlgoOrder> extends OrderBase {
    P parent;

    public P getParent() {
        return parent;
    }

    @Override
    public void clear() {
        super.clear();
        parent = null;
    }

    /** Called once with the child's final event (reject, cancel or the filling trade). */
    public void onDeactivate(OrderEvent finalEvent) {
    }
}
