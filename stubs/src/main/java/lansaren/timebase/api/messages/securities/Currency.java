// Stand-in for the tick database's security metadata model: a currency pair (codes as CurrencyCodec shorts and alphanumerics).
package lansaren.timebase.api.messages.securities;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.RecordInfo;

public class Currency extends GenericInstrument {
    private short baseCurrency;
    private long baseCurrencyAlphanumeric = Long.MIN_VALUE;
    private short currencyCode;
    private long currencyAlphanumeric = Long.MIN_VALUE;

    public void setBaseCurrency(short code) {
        this.baseCurrency = code;
    }

    public void setBaseCurrencyAlphanumeric(long code) {
        this.baseCurrencyAlphanumeric = code;
    }

    public void setCurrencyCode(short code) {
        this.currencyCode = code;
    }

    public void setCurrencyAlphanumeric(long code) {
        this.currencyAlphanumeric = code;
    }

    @Override
    public Currency copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof Currency t) {
            baseCurrency = t.baseCurrency;
            baseCurrencyAlphanumeric = t.baseCurrencyAlphanumeric;
            currencyCode = t.currencyCode;
            currencyAlphanumeric = t.currencyAlphanumeric;
        }
        return this;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "baseCurrency", baseCurrency == 0 ? null : baseCurrency);
        append(str, "baseCurrencyAlphanumeric", AlphanumericCodec.decode(baseCurrencyAlphanumeric));
        append(str, "currencyCode", currencyCode == 0 ? null : currencyCode);
        append(str, "currencyAlphanumeric", AlphanumericCodec.decode(currencyAlphanumeric));
    }
}
