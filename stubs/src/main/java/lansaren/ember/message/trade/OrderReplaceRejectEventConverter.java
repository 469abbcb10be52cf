// Stand-in for the execution server's tick database bridge: converts a replace reject event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInterface;

public final class OrderReplaceRejectEventConverter {
    private OrderReplaceRejectEventConverter() {
    }

    public static Converter<OrderReplaceRejectEvent, OrderReplaceRejectEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent());
            to.setOriginalOrderId(from.getOriginalOrderId());
            to.setReason(from.getReason());
            to.setLansarenRejectCode(from.getLansarenRejectCode());
            return to;
        };
    }

    public static Converter<OrderReplaceRejectEventInfo, MutableOrderReplaceRejectEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderReplaceRejectEvent());
            to.setOriginalOrderId(from.getOriginalOrderId());
            to.setReason(from.getReason());
            to.setLansarenRejectCode(from.getLansarenRejectCode());
            return to;
        };
    }
}
