// Stand-in for the execution server's trade message API: an order reject event.
package lansaren.ember.message.trade;

public interface OrderRejectEvent extends OrderEvent {

    CharSequence getReason();

    boolean hasReason();

    int getLansarenRejectCode();

    CharSequence getVendorRejectCode();
}
