// Stand-in for the execution server's tick database bridge: converts a cancel reject event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInterface;

public final class OrderCancelRejectEventConverter {
    private OrderCancelRejectEventConverter() {
    }

    public static Converter<OrderCancelRejectEvent, OrderCancelRejectEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderCancelRejectEvent());
            to.setRequestId(from.getRequestId());
            to.setReason(from.getReason());
            to.setLansarenRejectCode(from.getLansarenRejectCode());
            return to;
        };
    }

    public static Converter<OrderCancelRejectEventInfo, MutableOrderCancelRejectEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderCancelRejectEvent());
            to.setRequestId(from.getRequestId());
            to.setReason(from.getReason());
            to.setLansarenRejectCode(from.getLansarenRejectCode());
            return to;
        };
    }
}
