// Stand-in for the tick database's trade model: the read-only view of a new order request.
package lansaren.timebase.api.messages.trade;

public interface OrderNewRequestInfo extends OrderEntryRequestInfo {
}
