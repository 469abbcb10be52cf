/*
 * An order entry request that also carries NOR custom parameters and any error text produced while
 * parsing them. Each copyFrom copies the standard fields first and then re-parses the attributes.
 * Parse failures are stored as text instead of thrown, so NOROrder.validateRequest can return them
 * as a rejection reason. clear() resets the parameters, the error and the base fields.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.service.algorithm.v2.order.Order;
import lansaren.ember.service.algorithm.v2.order.OrderEntryReq;

public class NOROrderEntryReq extends OrderEntryReq {
    private final NOROrderParameters    parameters = new NOROrderParameters();
    private final AsciiStringBuilder    error = new AsciiStringBuilder();

    public NOROrderParameters getParameters() {
        return parameters;
    }

    public CharSequence getError() {
        return error;
    }

    public boolean hasError() {
        return !error.isEmpty();
    }

    private void initParameters(OrderEntryRequest request) {
        // Cleared first, so an error from an earlier request reused by this object cannot reject
        // the current one.
        error.clear();
        try {
            parameters.parse(request);
            // An internal-only order that names a destination is recorded as an error, even though
            // parsing itself succeeded.
            if (parameters.isInternalOnly() && parameters.getDestinationId() != Long.MIN_VALUE) {
                error.append("Cannot specify destination ID for internal only order");
            }
        } catch (Exception ex) {
            error.append("Failed to parse custom attributes: ");
            // Uses the exception's message, or its simple class name when the message is null or
            // empty.
            error.append(CharSequenceUtil.isEmptyOrNull(ex.getMessage()) ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    @Override
    public OrderEntryReq copyFrom(OrderReplaceRequest request, Order order) {
        super.copyFrom(request, order);
        initParameters(request);
        return this;
    }

    @Override
    public OrderEntryReq copyFrom(OrderNewRequest request, Order order) {
        super.copyFrom(request, order);
        initParameters(request);
        return this;
    }

    @Override
    public void clear() {
        parameters.reset();
        error.clear();
        super.clear();
    }
}
