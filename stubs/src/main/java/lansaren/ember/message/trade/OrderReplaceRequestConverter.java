// Stand-in for the execution server's tick database bridge: converts a replace (cancel/replace) request to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInterface;

public final class OrderReplaceRequestConverter {
    private OrderReplaceRequestConverter() {
    }

    public static Converter<OrderReplaceRequest, OrderReplaceRequestInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.entry(from, new lansaren.timebase.api.messages.trade.OrderReplaceRequest());
            to.setOriginalOrderId(from.getOriginalOrderId());
            return to;
        };
    }

    public static Converter<OrderReplaceRequestInfo, MutableOrderReplaceRequest> fromTimebase() {
        return from -> {
            var to = TimebaseFields.entry(from, new MutableOrderReplaceRequest());
            to.setOriginalOrderId(from.getOriginalOrderId());
            return to;
        };
    }
}
