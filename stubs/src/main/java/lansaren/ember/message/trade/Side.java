// Stand-in for the execution server's trade message API: order side.
package lansaren.ember.message.trade;

public enum Side {
    BUY, SELL
}
