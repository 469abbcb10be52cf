// Stand-in for the execution server's trade message API: order status reported by a status event (FIX OrdStatus).
package lansaren.ember.message.trade;

public enum OrderStatus {
    PENDING_NEW, NEW, PARTIALLY_FILLED, FILLED, PENDING_CANCEL, CANCELED, PENDING_REPLACE, REJECTED
}
