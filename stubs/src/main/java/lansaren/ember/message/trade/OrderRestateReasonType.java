// Stand-in for the execution server's trade message API: why an order was restated.
package lansaren.ember.message.trade;

public enum OrderRestateReasonType {
    MARKET_OR_EXCHANGE_OPTION
}
