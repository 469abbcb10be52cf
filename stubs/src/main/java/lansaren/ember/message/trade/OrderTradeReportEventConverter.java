// Stand-in for the execution server's tick database bridge: converts a trade report (fill) event to and from the tick database's trade model.
package lansaren.ember.message.trade;

import lansaren.ember.message.Converter;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInterface;

public final class OrderTradeReportEventConverter {
    private OrderTradeReportEventConverter() {
    }

    public static Converter<OrderTradeReportEvent, OrderTradeReportEventInterface> toTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new lansaren.timebase.api.messages.trade.OrderTradeReportEvent());
            to.setEventId(from.getEventId());
            to.setTradeQuantity(from.getTradeQuantity());
            to.setTradePrice(from.getTradePrice());
            to.setAggressorSide(TimebaseFields.map(from.getAggressorSide(), lansaren.timebase.api.messages.trade.AggressorIndicator.class));
            to.setCommission(from.getCommission());
            to.setCommissionCurrency(from.getCommissionCurrency());
            to.setCounterPartySourceId(from.getCounterPartySourceId());
            to.setCounterPartyOrderId(from.getCounterPartyOrderId());
            return to;
        };
    }

    public static Converter<OrderTradeReportEventInfo, MutableOrderTradeReportEvent> fromTimebase() {
        return from -> {
            var to = TimebaseFields.event(from, new MutableOrderTradeReportEvent());
            to.setEventId(from.getEventId());
            to.setTradeQuantity(from.getTradeQuantity());
            to.setTradePrice(from.getTradePrice());
            to.setAggressorSide(TimebaseFields.map(from.getAggressorSide(), AggressorIndicator.class));
            to.setCommission(from.getCommission());
            to.setCommissionCurrency(from.getCommissionCurrency());
            to.setCounterPartySourceId(from.getCounterPartySourceId());
            to.setCounterPartyOrderId(from.getCounterPartyOrderId());
            return to;
        };
    }
}
