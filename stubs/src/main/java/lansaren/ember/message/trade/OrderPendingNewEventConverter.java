// Stand-in for the execution server's tick database bridge: converts a pending new event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderPendingNewEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingNewEventInterface;

public final class OrderPendingNewEventConverter {
    private OrderPendingNewEventConverter() {
    }

    public static Converter<OrderPendingNewEvent, OrderPendingNewEventInterface> toTimebase() {
        return from -> TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderPendingNewEvent());
    }

    public static Converter<OrderPendingNewEventInfo, MutableOrderPendingNewEvent> fromTimebase() {
        return from -> TimebaseFields.event(from, new MutableOrderPendingNewEvent());
    }
}
