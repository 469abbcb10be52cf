// Stand-in for the execution server's trade message API: a cancel request.
package lansaren.ember.message.trade;

public interface OrderCancelRequest extends OrderRequest {

    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getReason();

    boolean hasReason();
}
