// Stand-in for the tick database's trade model: the writable view of an order new (acknowledged) event.
package lansaren.timebase.api.messages.trade;

public interface OrderNewEventInterface extends OrderNewEventInfo, OrderEventInterface {
}
