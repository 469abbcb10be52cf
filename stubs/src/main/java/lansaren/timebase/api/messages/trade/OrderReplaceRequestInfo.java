// Stand-in for the tick database's trade model: the read-only view of a replace (cancel/replace) request.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRequestInfo extends OrderEntryRequestInfo {
    CharSequence getOriginalOrderId();
}
