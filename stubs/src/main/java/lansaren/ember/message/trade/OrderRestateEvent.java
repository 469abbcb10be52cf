// Stand-in for the execution server's trade message API: an order restate event.
package lansaren.ember.message.trade;

public interface OrderRestateEvent extends OrderEvent {

    OrderRestateReasonType getExecRestatementReason();
}
