// Stand-in for the execution server's tick database bridge: converts an order restate event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderRestateEventInfo;
import lansaren.timebase.api.messages.trade.OrderRestateEventInterface;

public final class OrderRestateEventConverter {
    private OrderRestateEventConverter() {
    }

    public static Converter<OrderRestateEvent, OrderRestateEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderRestateEvent());
            to.setExecRestatementReason(TimebaseFields.map(from.getExecRestatementReason(), lansaren.timebase.api.messages.trade.OrderRestateReasonType.class));
            return to;
        };
    }

    public static Converter<OrderRestateEventInfo, MutableOrderRestateEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderRestateEvent());
            to.setExecRestatementReason(TimebaseFields.map(from.getExecRestatementReason(), OrderRestateReasonType.class));
            return to;
        };
    }
}
