// Stand-in for the tick database's trade model: why an order was restated (the same names as the server's).
package lansaren.timebase.api.messages.trade;

public enum OrderRestateReasonType {
    MARKET_OR_EXCHANGE_OPTION
}
