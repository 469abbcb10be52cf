// Stand-in for the tick database's trade model: the writable view of a replace reject event.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRejectEventInterface extends OrderReplaceRejectEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence originalOrderId);
}
