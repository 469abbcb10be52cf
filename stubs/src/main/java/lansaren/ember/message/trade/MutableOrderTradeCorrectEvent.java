// Stand-in for the execution server's trade message API: a trade correct event.
package lansaren.ember.message.trade;

public class MutableOrderTradeCorrectEvent extends MutableOrderEvent implements OrderTradeCorrectEvent {
    public void copyFrom(OrderTradeCorrectEvent source) {
        super.copyFrom(source);
    }
}
