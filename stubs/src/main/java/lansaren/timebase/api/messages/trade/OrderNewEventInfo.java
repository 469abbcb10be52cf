// Stand-in for the tick database's trade model: the read-only view of an order new (acknowledged) event.
package lansaren.timebase.api.messages.trade;

public interface OrderNewEventInfo extends OrderEventInfo {
}
