// Stand-in for the execution server's tick database bridge: converts a pending replace event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEventInterface;

public final class OrderPendingReplaceEventConverter {
    private OrderPendingReplaceEventConverter() {
    }

    public static Converter<OrderPendingReplaceEvent, OrderPendingReplaceEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderPendingReplaceEvent());
            to.setOriginalOrderId(from.getOriginalOrderId());
            return to;
        };
    }

    public static Converter<OrderPendingReplaceEventInfo, MutableOrderPendingReplaceEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderPendingReplaceEvent());
            to.setOriginalOrderId(from.getOriginalOrderId());
            return to;
        };
    }
}
