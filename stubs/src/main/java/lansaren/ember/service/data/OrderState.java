// Stand-in for the execution server's order data: the state of an order.
package lansaren.ember.service.data;

public enum OrderState {
    UNACKNOWLEDGED, ACKNOWLEDGED, PARTIALLY_FILLED, COMPLETELY_FILLED, CANCELED, REJECTED;

    /** Filled, cancelled or rejected: nothing more happens to the order. */
    public boolean isFinal() {
        return this == COMPLETELY_FILLED || this == CANCELED || this == REJECTED;
    }
}
