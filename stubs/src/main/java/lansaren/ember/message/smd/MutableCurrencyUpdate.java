// Stand-in for the execution server's security metadata messages: a currency pair.
package lansaren.ember.message.smd;

import lansaren.ember.message.trade.MessageText;

public class MutableCurrencyUpdate extends MutableInstrumentUpdate implements CurrencyUpdate {
    private long baseCurrency = Long.MIN_VALUE;
    private CurrencyType currencyType;

    @Override
    public long getBaseCurrency() {
        return baseCurrency;
    }

    @Override
    public boolean hasBaseCurrency() {
        return baseCurrency != Long.MIN_VALUE;
    }

    public void setBaseCurrency(long baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    @Override
    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(CurrencyType currencyType) {
        this.currencyType = currencyType;
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.alphanumeric(sb, "baseCurrency", baseCurrency);
        MessageText.text(sb, "currencyType", currencyType);
    }
}
