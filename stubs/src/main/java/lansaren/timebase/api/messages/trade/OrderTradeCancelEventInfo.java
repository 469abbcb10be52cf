// Stand-in for the tick database's trade model: the read-only view of a trade cancel event.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeCancelEventInfo extends OrderEventInfo {
}
