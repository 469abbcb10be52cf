// Stand-in for the execution server's tick database bridge: converts an order reject event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderRejectEventInterface;

public final class OrderRejectEventConverter {
    private OrderRejectEventConverter() {
    }

    public static Converter<OrderRejectEvent, OrderRejectEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderRejectEvent());
            to.setReason(from.getReason());
            to.setLansarenRejectCode(from.getLansarenRejectCode());
            to.setVendorRejectCode(from.getVendorRejectCode());
            return to;
        };
    }

    public static Converter<OrderRejectEventInfo, MutableOrderRejectEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderRejectEvent());
            to.setReason(from.getReason());
            to.setLansarenRejectCode(from.getLansarenRejectCode());
            to.setVendorRejectCode(from.getVendorRejectCode());
            return to;
        };
    }
}
