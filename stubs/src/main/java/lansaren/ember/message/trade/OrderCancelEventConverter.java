// Stand-in for the execution server's tick database bridge: converts an order cancel event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEventInterface;

public final class OrderCancelEventConverter {
    private OrderCancelEventConverter() {
    }

    public static Converter<OrderCancelEvent, OrderCancelEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderCancelEvent());
            to.setRequestId(from.getRequestId());
            to.setReason(from.getReason());
            return to;
        };
    }

    public static Converter<OrderCancelEventInfo, MutableOrderCancelEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderCancelEvent());
            to.setRequestId(from.getRequestId());
            to.setReason(from.getReason());
            return to;
        };
    }
}
