// Stand-in for the tick database's trade model: the read-only view of an order reject event.
package lansaren.timebase.api.messages.trade;

public interface OrderRejectEventInfo extends OrderEventInfo {
    CharSequence getReason();

    int getLansarenRejectCode();

    CharSequence getVendorRejectCode();
}
