// Stand-in for the tick database's trade model: the writable view of an order restate event.
package lansaren.timebase.api.messages.trade;

public interface OrderRestateEventInterface extends OrderRestateEventInfo, OrderEventInterface {
}
