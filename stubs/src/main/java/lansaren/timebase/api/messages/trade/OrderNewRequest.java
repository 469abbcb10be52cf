// Stand-in for the tick database's trade model: a new order request, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderNewRequest extends OrderEntryRequest implements OrderNewRequestInterface {
}
