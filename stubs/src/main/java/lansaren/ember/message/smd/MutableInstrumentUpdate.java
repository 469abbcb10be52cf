// Stand-in for the execution server's security metadata messages: an instrument (base of the per-type updates).
package lansaren.ember.message.smd;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.ember.message.trade.MessageText;
import lansaren.util.collections.generated.ObjectList;

public class MutableInstrumentUpdate implements InstrumentUpdate {
    private String symbol;
    private InstrumentType instrumentType;
    private String exchange;
    private long currency = Long.MIN_VALUE;
    private long tick = Decimal64Utils.NULL;
    private ObjectList<InstrumentAttribute> attributes;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol == null ? null : symbol.toString();
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    @Override
    public CharSequence getExchange() {
        return exchange;
    }

    public void setExchange(CharSequence exchange) {
        this.exchange = exchange == null ? null : exchange.toString();
    }

    @Override
    public long getCurrency() {
        return currency;
    }

    @Override
    public boolean hasCurrency() {
        return currency != Long.MIN_VALUE;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    @Override
    public @Decimal long getTick() {
        return tick;
    }

    @Override
    public boolean hasTick() {
        return tick != Decimal64Utils.NULL;
    }

    public void setTick(@Decimal long tick) {
        this.tick = tick;
    }

    @Override
    public ObjectList<InstrumentAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public boolean hasAttributes() {
        return attributes != null;
    }

    public void setAttributes(ObjectList<InstrumentAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        StringBuilder sb = MessageText.begin(this);
        appendFields(sb);
        MessageText.list(sb, "attributes", attributes);
        return sb.append('}').toString();
    }

    protected void appendFields(StringBuilder sb) {
        MessageText.text(sb, "symbol", symbol);
        MessageText.text(sb, "instrumentType", instrumentType);
        MessageText.text(sb, "exchange", exchange);
        MessageText.alphanumeric(sb, "currency", currency);
        MessageText.decimal(sb, "tick", tick);
    }
}
