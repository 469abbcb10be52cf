// Stand-in for the execution server's trade message API: the common part of order requests.
package lansaren.ember.message.trade;

public interface OrderRequest extends TradeApiMessage {

    CharSequence getOrderId();

    Side getSide();

    boolean hasSide();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();
}
