// Stand-in for the execution server's tick database bridge: converts a trade cancel event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEventInterface;

public final class OrderTradeCancelEventConverter {
    private OrderTradeCancelEventConverter() {
    }

    public static Converter<OrderTradeCancelEvent, OrderTradeCancelEventInterface> toTimebase() {
        return from -> TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderTradeCancelEvent());
    }

    public static Converter<OrderTradeCancelEventInfo, MutableOrderTradeCancelEvent> fromTimebase() {
        return from -> TimebaseFields.event(from, new MutableOrderTradeCancelEvent());
    }
}
