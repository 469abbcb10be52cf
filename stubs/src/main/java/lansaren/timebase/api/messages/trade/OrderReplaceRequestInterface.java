// Stand-in for the tick database's trade model: the writable view of a replace (cancel/replace) request.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRequestInterface extends OrderReplaceRequestInfo, TradeApiRequestInterface {
}
