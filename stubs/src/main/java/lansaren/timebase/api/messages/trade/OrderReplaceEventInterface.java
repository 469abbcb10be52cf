// Stand-in for the tick database's trade model: the writable view of an order replace event.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceEventInterface extends OrderReplaceEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence originalOrderId);
}
