// Stand-in for the execution server's tick database bridge: converts a cancel request to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInterface;

public final class OrderCancelRequestConverter {
    private OrderCancelRequestConverter() {
    }

    public static Converter<OrderCancelRequest, OrderCancelRequestInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.request(from, new lansaren.timebase.api.messages.trade.OrderCancelRequest());
            to.setRequestId(from.getRequestId());
            to.setReason(from.getReason());
            return to;
        };
    }

    public static Converter<OrderCancelRequestInfo, MutableOrderCancelRequest> fromTimebase() {
        return from -> {
            var to = TimebaseFields.request(from, new MutableOrderCancelRequest());
            to.setRequestId(from.getRequestId());
            to.setReason(from.getReason());
            return to;
        };
    }
}
