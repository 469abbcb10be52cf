// Stand-in for the tick database's trade model: the read-only view of an order restate event.
package lansaren.timebase.api.messages.trade;

public interface OrderRestateEventInfo extends OrderEventInfo {
    OrderRestateReasonType getExecRestatementReason();
}
