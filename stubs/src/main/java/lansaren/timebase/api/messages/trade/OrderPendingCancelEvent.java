// Stand-in for the tick database's trade model: a pending cancel event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderPendingCancelEvent extends OrderEvent implements OrderPendingCancelEventInterface {
}
