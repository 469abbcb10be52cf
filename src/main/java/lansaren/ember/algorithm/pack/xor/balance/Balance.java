/*
 * Keeps the latest available amount for one balance, identified by currency, exchange, source and
 * optional account, all read from a BalanceMessage. The constructor takes every field from the
 * first message, and update later replaces only the amount from messages with the same identity.
 * The account key is built once at construction and kept, so callers can use it as a lasting map
 * key.
 */
package lansaren.ember.algorithm.pack.xor.balance;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.timebase.api.messages.balance.BalanceMessage;

public class Balance {
    private String currency;
    @Alphanumeric
    private long exchangeId;
    @Alphanumeric
    private long sourceId;
    private String account;
    /**
     * Built once in the constructor and never rebuilt, so it keeps the source and account from the
     * first message.
     */
    private CharSequence accountId;

    @Decimal
    private long amount;

    public Balance(BalanceMessage bd) {
        this.currency = bd.getSymbol().toString();
        this.exchangeId = bd.getExchangeId();
        this.amount = bd.getAvailable();
        this.sourceId = bd.getSourceId();
        this.account = bd.hasAccount() ? bd.getAccount().toString() : null;
        // A fresh builder is used so the stored key is not shared with any reusable buffer a
        // caller passes to getAccountId.
        this.accountId = getAccountId(bd, new AsciiStringBuilder());
    }

    /**
     * Clears tmp, appends the decoded sourceId, a colon, then the account if present, and returns
     * tmp itself.
     * For example, source "SRC" with account "A1" gives "SRC:A1", and with no account it gives
     * "SRC:".
     */
    public static CharSequence getAccountId(BalanceMessage bd, AsciiStringBuilder tmp) {
        tmp.clear();
        AlphanumericCodec.decode(bd.getSourceId(), tmp);
        tmp.append(":");
        if(bd.hasAccount()) {
            tmp.append(bd.getAccount());
        }
        return tmp;
    }

    public void update(BalanceMessage bd) {
        // These checks run only with assertions enabled, so without them a message for another
        // currency, exchange, source or account would silently overwrite this amount.
        assert CharSequenceUtil.equals(this.currency, bd.getSymbol());
        assert bd.getExchangeId() == this.exchangeId;
        assert bd.getSourceId() == this.sourceId;
        assert  CharSequenceUtil.equals(this.account , bd.getAccount());

        // Only the amount changes, so identity fields and the cached account key stay as set by
        // the constructor.
        this.amount = bd.getAvailable();
    }

    @Alphanumeric
    public long getExchangeId() {
        return exchangeId;
    }

    @Decimal
    public long getAmount() {
        return amount;
    }

    public CharSequence getAccountId() {
        return accountId;
    }
}
