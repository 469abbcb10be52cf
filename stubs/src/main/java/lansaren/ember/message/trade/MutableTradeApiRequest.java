// Stand-in for the execution server's trade message API: the common mutable part of requests.
package lansaren.ember.message.trade;

public abstract class MutableTradeApiRequest extends MutableTradeApiMessage {
}
