// Stand-in for the execution server's tick database bridge: converts an order replace event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInterface;

public final class OrderReplaceEventConverter {
    private OrderReplaceEventConverter() {
    }

    public static Converter<OrderReplaceEvent, OrderReplaceEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderReplaceEvent());
            to.setOriginalOrderId(from.getOriginalOrderId());
            return to;
        };
    }

    public static Converter<OrderReplaceEventInfo, MutableOrderReplaceEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderReplaceEvent());
            to.setOriginalOrderId(from.getOriginalOrderId());
            return to;
        };
    }
}
