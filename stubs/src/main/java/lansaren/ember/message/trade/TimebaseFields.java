// Stand-in for the execution server's tick database bridge: the field copies shared by the *Converter classes.
package lansaren.ember.message.trade;

import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.timebase.api.messages.trade.OrderEntryRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderRequestInfo;
import lansaren.timebase.api.messages.trade.TradeApiMessageInfo;
import lansaren.util.collections.generated.ObjectArrayList;

/**
 * Each converter makes a new message and copies every field both models have: the server's timestamp is the tick
 * database message's, enums map by name, and unset values (Long.MIN_VALUE, decimal NULL, null) stay unset.
 */
final class TimebaseFields {
    private TimebaseFields() {
    }

    static <E extends Enum<E>> E map(Enum<?> value, Class<E> type) {
        return value == null ? null : Enum.valueOf(type, value.name());
    }

    // ---- to the tick database

    private static void message(TradeApiMessage from, lansaren.timebase.api.messages.trade.TradeApiMessage to) {
        to.setSymbol(from.getSymbol());
        to.setInstrumentType(map(from.getInstrumentType(), lansaren.qsrv.hf.pub.InstrumentType.class));
        to.setTimeStampMs(from.getTimestamp());
        to.setSourceId(from.getSourceId());
        to.setDestinationId(from.getDestinationId());
        to.setSequence(from.getSequence());
        if (from.hasAttributes()) {
            ObjectArrayList<lansaren.timebase.api.messages.trade.CustomAttribute> attributes = new ObjectArrayList<>();
            for (int i = 0; i < from.getAttributes().size(); i++) {
                CustomAttribute attribute = from.getAttributes().get(i);
                attributes.add(new lansaren.timebase.api.messages.trade.CustomAttribute(attribute.getKey(), attribute.getValue()));
            }
            to.setAttributes(attributes);
        }
    }

    static <T extends lansaren.timebase.api.messages.trade.OrderRequest> T request(OrderRequest from, T to) {
        message(from, to);
        to.setOrderId(from.getOrderId());
        to.setSide(map(from.getSide(), lansaren.timebase.api.messages.trade.Side.class));
        to.setExternalOrderId(from.getExternalOrderId());
        return to;
    }

    static <T extends lansaren.timebase.api.messages.trade.OrderEntryRequest> T entry(OrderEntryRequest from, T to) {
        request(from, to);
        to.setQuantity(from.getQuantity());
        to.setDisplayQuantity(from.getDisplayQuantity());
        to.setMinQuantity(from.getMinQuantity());
        to.setOrderType(map(from.getOrderType(), lansaren.timebase.api.messages.trade.OrderType.class));
        to.setLimitPrice(from.getLimitPrice());
        to.setStopPrice(from.getStopPrice());
        to.setTimeInForce(map(from.getTimeInForce(), lansaren.timebase.api.messages.trade.TimeInForce.class));
        to.setExpireTime(from.getExpireTime());
        to.setExchangeId(from.getExchangeId());
        to.setQuoteId(from.getQuoteId());
        to.setAccount(from.getAccount());
        to.setTraderId(from.getTraderId());
        to.setCurrency(from.getCurrency());
        to.setParentSourceId(from.getParentSourceId());
        to.setParentOrderId(from.getParentOrderId());
        return to;
    }

    static <T extends lansaren.timebase.api.messages.trade.OrderEvent> T event(OrderEvent from, T to) {
        message(from, to);
        to.setOrderId(from.getOrderId());
        to.setSide(map(from.getSide(), lansaren.timebase.api.messages.trade.Side.class));
        to.setOrderType(map(from.getOrderType(), lansaren.timebase.api.messages.trade.OrderType.class));
        to.setQuantity(from.getQuantity());
        to.setDisplayQuantity(from.getDisplayQuantity());
        to.setMinQuantity(from.getMinQuantity());
        to.setLimitPrice(from.getLimitPrice());
        to.setStopPrice(from.getStopPrice());
        to.setCumulativeQuantity(from.getCumulativeQuantity());
        to.setAveragePrice(from.getAveragePrice());
        to.setRemainingQuantity(from.getRemainingQuantity());
        to.setExchangeId(from.getExchangeId());
        to.setExternalOrderId(from.getExternalOrderId());
        to.setCorrelationOrderId(from.getCorrelationOrderId());
        to.setParentSourceId(from.getParentSourceId());
        to.setParentOrderId(from.getParentOrderId());
        return to;
    }

    // ---- from the tick database

    private static void message(TradeApiMessageInfo from, MutableTradeApiMessage to) {
        to.setSymbol(from.getSymbol());
        to.setInstrumentType(map(from.getInstrumentType(), lansaren.ember.message.smd.InstrumentType.class));
        to.setTimestamp(from.getTimeStampMs());
        to.setSourceId(from.getSourceId());
        to.setDestinationId(from.getDestinationId());
        to.setSequence(from.getSequence());
        if (from.getAttributes() != null) {
            CustomAttributeListBuilder attributes = new CustomAttributeListBuilder();
            for (lansaren.timebase.api.messages.trade.CustomAttribute attribute : from.getAttributes())
                attributes.addText(attribute.getKey(), attribute.getValue());
            to.setAttributes(attributes.build());
        }
    }

    static <T extends MutableOrderRequest> T request(OrderRequestInfo from, T to) {
        message(from, to);
        to.setOrderId(from.getOrderId());
        to.setSide(map(from.getSide(), Side.class));
        to.setExternalOrderId(from.getExternalOrderId());
        return to;
    }

    static <T extends MutableOrderEntryRequest> T entry(OrderEntryRequestInfo from, T to) {
        request(from, to);
        to.setQuantity(from.getQuantity());
        to.setDisplayQuantity(from.getDisplayQuantity());
        to.setMinQuantity(from.getMinQuantity());
        to.setOrderType(map(from.getOrderType(), OrderType.class));
        to.setLimitPrice(from.getLimitPrice());
        to.setStopPrice(from.getStopPrice());
        to.setTimeInForce(map(from.getTimeInForce(), TimeInForce.class));
        to.setExpireTime(from.getExpireTime());
        to.setExchangeId(from.getExchangeId());
        to.setQuoteId(from.getQuoteId());
        to.setAccount(from.getAccount());
        to.setTraderId(from.getTraderId());
        to.setCurrency(from.getCurrency());
        to.setParentSourceId(from.getParentSourceId());
        to.setParentOrderId(from.getParentOrderId());
        return to;
    }

    static <T extends MutableOrderEvent> T event(OrderEventInfo from, T to) {
        message(from, to);
        to.setOrderId(from.getOrderId());
        to.setSide(map(from.getSide(), Side.class));
        to.setOrderType(map(from.getOrderType(), OrderType.class));
        to.setQuantity(from.getQuantity());
        to.setDisplayQuantity(from.getDisplayQuantity());
        to.setMinQuantity(from.getMinQuantity());
        to.setLimitPrice(from.getLimitPrice());
        to.setStopPrice(from.getStopPrice());
        to.setCumulativeQuantity(from.getCumulativeQuantity());
        to.setAveragePrice(from.getAveragePrice());
        to.setRemainingQuantity(from.getRemainingQuantity());
        to.setExchangeId(from.getExchangeId());
        to.setExternalOrderId(from.getExternalOrderId());
        to.setCorrelationOrderId(from.getCorrelationOrderId());
        to.setParentSourceId(from.getParentSourceId());
        to.setParentOrderId(from.getParentOrderId());
        return to;
    }
}
