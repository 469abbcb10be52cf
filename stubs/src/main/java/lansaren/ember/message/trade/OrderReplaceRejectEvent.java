// Stand-in for the execution server's trade message API: a replace reject event.
package lansaren.ember.message.trade;

public interface OrderReplaceRejectEvent extends OrderEvent {

    CharSequence getOriginalOrderId();

    CharSequence getReason();

    boolean hasReason();

    int getLansarenRejectCode();
}
