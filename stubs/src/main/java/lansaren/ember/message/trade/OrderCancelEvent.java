// Stand-in for the execution server's trade message API: an order cancel event.
package lansaren.ember.message.trade;

public interface OrderCancelEvent extends OrderEvent {

    CharSequence getRequestId();

    CharSequence getReason();

    boolean hasReason();

    CancelType getCancelType();
}
