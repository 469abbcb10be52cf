// Stand-in for the execution server's tick database bridge: converts an order status event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderStatusEventInfo;
import lansaren.timebase.api.messages.trade.OrderStatusEventInterface;

public final class OrderStatusEventConverter {
    private OrderStatusEventConverter() {
    }

    public static Converter<OrderStatusEvent, OrderStatusEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderStatusEvent());
            to.setOrderStatus(TimebaseFields.map(from.getOrderStatus(), lansaren.timebase.api.messages.trade.OrderStatus.class));
            if (from.hasOrderUnknown())
                to.setOrderUnknown(from.isOrderUnknown());
            return to;
        };
    }

    public static Converter<OrderStatusEventInfo, MutableOrderStatusEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderStatusEvent());
            to.setOrderStatus(TimebaseFields.map(from.getOrderStatus(), OrderStatus.class));
            if (from.hasOrderUnknown())
                to.setOrderUnknown(from.isOrderUnknown());
            return to;
        };
    }
}
