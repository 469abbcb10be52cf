// Stand-in for the tick database's trade model: the read-only view of the common part of order requests.
package lansaren.timebase.api.messages.trade;

public interface OrderRequestInfo extends TradeApiMessageInfo {
    CharSequence getOrderId();

    Side getSide();

    CharSequence getExternalOrderId();
}
