// Stand-in for the tick database's trade model: the writable view of a pending replace event.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingReplaceEventInterface extends OrderPendingReplaceEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence originalOrderId);
}
