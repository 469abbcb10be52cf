// Stand-in for the tick database's trade model: the writable view of a new order request.
package lansaren.timebase.api.messages.trade;

public interface OrderNewRequestInterface extends OrderNewRequestInfo, TradeApiRequestInterface {
}
