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

    @Override
    public boolean hasEventId() {
        return eventId != null;
    }

    public void setEventId(CharSequence eventId) {
        this.eventId = eventId == null ? null : eventId.toString();
    }

    @Override
    public @Decimal long getTradeQuantity() {
        return tradeQuantity;
    }

    @Override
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

    @Override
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

    @Override
    public boolean hasAggressorSide() {
        return aggressorSide != null;
    }

    public void setAggressorSide(AggressorIndicator aggressorSide) {
        this.aggressorSide = aggressorSide;
    }

    @Override
    public @Decimal long getCommission() {
        return commission;
    }

    @Override
    public boolean hasCommission() {
        return commission != Decimal64Utils.NULL;
    }

    public void setCommission(@Decimal long commission) {
        this.commission = commission;
    }

    @Override
    public long getCommissionCurrency() {
        return commissionCurrency;
    }

    @Override
    public boolean hasCommissionCurrency() {
        return commissionCurrency != Long.MIN_VALUE;
    }

    public void setCommissionCurrency(long commissionCurrency) {
        this.commissionCurrency = commissionCurrency;
    }

    @Override
    public long getCounterPartySourceId() {
        return counterPartySourceId;
    }

    @Override
    public boolean hasCounterPartySourceId() {
        return counterPartySourceId != Long.MIN_VALUE;
    }

    public void setCounterPartySourceId(long counterPartySourceId) {
        this.counterPartySourceId = counterPartySourceId;
    }

    @Override
    public CharSequence getCounterPartyOrderId() {
        return counterPartyOrderId;
    }

    @Override
    public boolean hasCounterPartyOrderId() {
        return counterPartyOrderId != null;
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
    public void reuse() {
        super.reuse();
        eventId = null;
        tradeQuantity = Decimal64Utils.NULL;
        tradePrice = Decimal64Utils.NULL;
        aggressorSide = null;
        commission = Decimal64Utils.NULL;
        commissionCurrency = Long.MIN_VALUE;
        counterPartySourceId = Long.MIN_VALUE;
        counterPartyOrderId = null;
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
