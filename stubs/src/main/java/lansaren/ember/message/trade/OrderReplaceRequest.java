// Stand-in for the execution server's trade message API: a replace request.
package lansaren.ember.message.trade;

public interface OrderReplaceRequest extends OrderEntryRequest {

    CharSequence getOriginalOrderId();
}
