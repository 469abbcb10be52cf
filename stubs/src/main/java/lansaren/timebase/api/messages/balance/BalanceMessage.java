// Stand-in for the tick database's balance model: an account's balance in one currency (the symbol) on an exchange.
package lansaren.timebase.api.messages.balance;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.SchemaDataType;
import lansaren.timebase.api.SchemaType;

public class BalanceMessage extends InstrumentMessage {
    private long sourceId = Long.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    private String account;
    private long amount = Decimal64Utils.NULL;
    private long available = Decimal64Utils.NULL;

    /** Alphanumeric id of the reporting source. */
    @SchemaType(encoding = "ALPHANUMERIC(10)", dataType = SchemaDataType.VARCHAR)
    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    /** Alphanumeric id of the exchange. */
    @SchemaType(encoding = "ALPHANUMERIC(10)", dataType = SchemaDataType.VARCHAR)
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public CharSequence getAccount() {
        return account;
    }

    public void setAccount(CharSequence account) {
        this.account = account == null ? null : account.toString();
    }

    public boolean hasAccount() {
        return account != null;
    }

    /** The total amount (decimal). */
    @SchemaType(encoding = "DECIMAL64", dataType = SchemaDataType.FLOAT)
    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /** The amount free to use (decimal). */
    @SchemaType(encoding = "DECIMAL64", dataType = SchemaDataType.FLOAT)
    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }

    @Override
    public BalanceMessage copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof BalanceMessage t) {
            sourceId = t.sourceId;
            exchangeId = t.exchangeId;
            account = t.account;
            amount = t.amount;
            available = t.available;
        }
        return this;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "sourceId", AlphanumericCodec.decode(sourceId));
        append(str, "exchangeId", AlphanumericCodec.decode(exchangeId));
        append(str, "account", account);
        if (!Decimal64Utils.isNull(amount))
            append(str, "amount", Decimal64Utils.toString(amount));
        if (!Decimal64Utils.isNull(available))
            append(str, "available", Decimal64Utils.toString(available));
    }
}
