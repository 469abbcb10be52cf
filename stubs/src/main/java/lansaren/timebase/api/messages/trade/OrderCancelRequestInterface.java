// Stand-in for the tick database's trade model: the writable view of a cancel request.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRequestInterface extends OrderCancelRequestInfo, TradeApiRequestInterface {
}
