// Stand-in for the tick database's trade model: a pending new event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderPendingNewEvent extends OrderEvent implements OrderPendingNewEventInterface {
}
