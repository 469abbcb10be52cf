// Stand-in for the execution server's trade message API: a new order request.
package lansaren.ember.message.trade;

public interface OrderNewRequest extends OrderEntryRequest {
}
