// Stand-in for the execution server's tick database bridge: converts a pending cancel event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEventInterface;

public final class OrderPendingCancelEventConverter {
    private OrderPendingCancelEventConverter() {
    }

    public static Converter<OrderPendingCancelEvent, OrderPendingCancelEventInterface> toTimebase() {
        return from -> TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderPendingCancelEvent());
    }

    public static Converter<OrderPendingCancelEventInfo, MutableOrderPendingCancelEvent> fromTimebase() {
        return from -> TimebaseFields.event(from, new MutableOrderPendingCancelEvent());
    }
}
