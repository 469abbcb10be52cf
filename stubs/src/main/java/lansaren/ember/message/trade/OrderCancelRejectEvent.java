// Stand-in for the execution server's trade message API: a cancel reject event.
package lansaren.ember.message.trade;

public interface OrderCancelRejectEvent extends OrderEvent {

    CharSequence getRequestId();

    CharSequence getReason();

    boolean hasReason();

    int getLansarenRejectCode();
}
