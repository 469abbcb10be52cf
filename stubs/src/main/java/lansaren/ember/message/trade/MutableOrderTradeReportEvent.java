// Stand-in for the execution server's trade message API: a trade report (fill) event.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public class MutableOrderTradeReportEvent extends MutableOrderEvent implements OrderTradeReportEvent {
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
    public @Decimal long getTradeQuantity() {
        return tradeQuantity;
    }

    public boolean hasTradeQuantity() {
        return tradeQuantity != Decimal64Utils.NULL;
    }

    public void setTradeQuantity(@Decimal long tradeQuantity) {
        this.tradeQuantity = tradeQuantity;
    }

    @Override
    public @Decimal long getTradePrice() {
        return tradePrice;
    }

    public boolean hasTradePrice() {
        return tradePrice != Decimal64Utils.NULL;
    }

    public void setTradePrice(@Decimal long tradePrice) {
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
    public @Decimal long getCommission() {
        return commission;
    }

    public void setCommission(@Decimal long commission) {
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

    public void copyFrom(OrderTradeReportEvent source) {
        super.copyFrom(source);
        setEventId(source.getEventId());
        this.tradeQuantity = source.getTradeQuantity();
        this.tradePrice = source.getTradePrice();
        this.aggressorSide = source.getAggressorSide();
        this.commission = source.getCommission();
        this.commissionCurrency = source.getCommissionCurrency();
        this.counterPartySourceId = source.getCounterPartySourceId();
        setCounterPartyOrderId(source.getCounterPartyOrderId());
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "eventId", eventId);
        MessageText.decimal(sb, "tradeQuantity", tradeQuantity);
        MessageText.decimal(sb, "tradePrice", tradePrice);
        MessageText.text(sb, "aggressorSide", aggressorSide);
        MessageText.decimal(sb, "commission", commission);
        MessageText.alphanumeric(sb, "commissionCurrency", commissionCurrency);
        MessageText.alphanumeric(sb, "counterPartySourceId", counterPartySourceId);
        MessageText.text(sb, "counterPartyOrderId", counterPartyOrderId);
    }
}
