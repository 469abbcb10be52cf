// Stand-in for the execution server's trade message API: a new order request.
package lansaren.ember.message.trade;

public class MutableOrderNewRequest extends MutableOrderEntryRequest implements OrderNewRequest {
    public void copyFrom(OrderNewRequest source) {
        super.copyFrom(source);
    }
}
