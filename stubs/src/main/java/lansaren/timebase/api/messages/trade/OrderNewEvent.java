// Stand-in for the tick database's trade model: an order new (acknowledged) event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderNewEvent extends OrderEvent implements OrderNewEventInterface {
}
