// Stand-in for the execution server's algorithm API (v2): an order an algorithm sent for one of its inbound orders.
package lansaren.ember.service.algorithm.v2.order;

public class OutboundChildOrder extends Order {
    private InboundParentOrder parent;

    /** The parent, as the caller's order type. */
    @SuppressWarnings("unchecked")
    public <P extends InboundParentOrder> P getParent() {
        return (P) parent;
    }

    public void setParent(InboundParentOrder parent) {
        this.parent = parent;
    }

    @Override
    public void clear() {
        super.clear();
        parent = null;
    }
}
