// Stand-in for the tick database's trade model: a trade report (fill) event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

public class OrderTradeReportEvent extends OrderEvent implements OrderTradeReportEventInterface {
    private String eventId;
    private long tradeQuantity = Decimal64Utils.NULL;
    private long tradePrice = Decimal64Utils.NULL;
    private AggressorIndicator aggressorSide;
    private long commission = Decimal64Utils.NULL;
    private long commissionCurrency = Long.MIN_VALUE;
    private long counterPartySourceId = Long.MIN_VALUE;
    private String counterPartyOrderId;

    @Override
    public CharSequence getEventId() {
        return eventId;
    }

    public void setEventId(CharSequence eventId) {
        this.eventId = eventId == null ? null : eventId.toString();
    }

    @Override
    public long getTradeQuantity() {
        return tradeQuantity;
    }

    public void setTradeQuantity(long tradeQuantity) {
        this.tradeQuantity = tradeQuantity;
    }

    @Override
    public long getTradePrice() {
        return tradePrice;
    }

    public void setTradePrice(long tradePrice) {
        this.tradePrice = tradePrice;
    }

    @Override
    public AggressorIndicator getAggressorSide() {
        return aggressorSide;
    }

    public void setAggressorSide(AggressorIndicator aggressorSide) {
        this.aggressorSide = aggressorSide;
    }

    @Override
    public long getCommission() {
        return commission;
    }

    public void setCommission(long commission) {
        this.commission = commission;
    }

    @Override
    public long getCommissionCurrency() {
        return commissionCurrency;
    }

    public void setCommissionCurrency(long commissionCurrency) {
        this.commissionCurrency = commissionCurrency;
    }

    @Override
    public long getCounterPartySourceId() {
        return counterPartySourceId;
    }

    public void setCounterPartySourceId(long counterPartySourceId) {
        this.counterPartySourceId = counterPartySourceId;
    }

    @Override
    public CharSequence getCounterPartyOrderId() {
        return counterPartyOrderId;
    }

    public void setCounterPartyOrderId(CharSequence counterPartyOrderId) {
        this.counterPartyOrderId = counterPartyOrderId == null ? null : counterPartyOrderId.toString();
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "eventId", eventId);
        append(str, "tradeQuantity", decimal(tradeQuantity));
        append(str, "tradePrice", decimal(tradePrice));
        append(str, "aggressorSide", aggressorSide);
        append(str, "commission", decimal(commission));
        append(str, "commissionCurrency", AlphanumericCodec.decode(commissionCurrency));
        append(str, "counterPartySourceId", AlphanumericCodec.decode(counterPartySourceId));
        append(str, "counterPartyOrderId", counterPartyOrderId);
    }
}
