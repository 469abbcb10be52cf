// Stand-in for the execution server's tick database bridge: converts an order status request to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInfo;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInterface;

public final class OrderStatusRequestConverter {
    private OrderStatusRequestConverter() {
    }

    public static Converter<OrderStatusRequest, OrderStatusRequestInterface> toTimebase() {
        return from -> TimebaseFields.request(from, new lansaren.timebase.api.messages.trade.OrderStatusRequest());
    }

    public static Converter<OrderStatusRequestInfo, MutableOrderStatusRequest> fromTimebase() {
        return from -> TimebaseFields.request(from, new MutableOrderStatusRequest());
    }
}
