// Stand-in for the tick database's trade model: the order statuses (the same names as the server's).
package lansaren.timebase.api.messages.trade;

public enum OrderStatus {
    PENDING_NEW, NEW, PARTIALLY_FILLED, FILLED, PENDING_CANCEL, CANCELED, PENDING_REPLACE, REJECTED
}
