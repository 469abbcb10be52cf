// Stand-in for the execution server's tick database bridge: converts a trade correct event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEventInterface;

public final class OrderTradeCorrectEventConverter {
    private OrderTradeCorrectEventConverter() {
    }

    public static Converter<OrderTradeCorrectEvent, OrderTradeCorrectEventInterface> toTimebase() {
        return from -> TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderTradeCorrectEvent());
    }

    public static Converter<OrderTradeCorrectEventInfo, MutableOrderTradeCorrectEvent> fromTimebase() {
        return from -> TimebaseFields.event(from, new MutableOrderTradeCorrectEvent());
    }
}
