// Stand-in for the tick database's trade model: the writable view of a trade report (fill) event.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeReportEventInterface extends OrderTradeReportEventInfo, OrderEventInterface {
}
