// Stand-in for the execution server's tick database bridge: converts a new order request to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;

public final class OrderNewRequestConverter {
    private OrderNewRequestConverter() {
    }

    public static Converter<OrderNewRequest, OrderNewRequestInterface> toTimebase() {
        return from -> TimebaseFields.entry(from, new lansaren.timebase.api.messages.trade.OrderNewRequest());
    }

    public static Converter<OrderNewRequestInfo, MutableOrderNewRequest> fromTimebase() {
        return from -> TimebaseFields.entry(from, new MutableOrderNewRequest());
    }
}
