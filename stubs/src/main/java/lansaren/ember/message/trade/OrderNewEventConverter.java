// Stand-in for the execution server's tick database bridge: converts an order new (acknowledged) event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderNewEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewEventInterface;

public final class OrderNewEventConverter {
    private OrderNewEventConverter() {
    }

    public static Converter<OrderNewEvent, OrderNewEventInterface> toTimebase() {
        return from -> TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderNewEvent());
    }

    public static Converter<OrderNewEventInfo, MutableOrderNewEvent> fromTimebase() {
        return from -> TimebaseFields.event(from, new MutableOrderNewEvent());
    }
}
