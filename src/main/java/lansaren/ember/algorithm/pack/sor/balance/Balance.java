/*
 * Tracks one account's balance in one currency on one exchange, keyed by a source-and-account
 * string. amount comes from the message's available figure. reserve and unreserve move part of it
 * into usedAmount, keeping usedAmount between zero and amount and availableAmount equal to amount
 * minus usedAmount. Every update restores the amount and drops all reservations, so they must be
 * applied again afterwards.
 */
package lansaren.ember.algorithm.pack.sor.balance;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.timebase.api.messages.balance.BalanceMessage;

public class Balance {
    @Alphanumeric
    private long            currency;
    @Alphanumeric
    private long            exchangeId;
    @Alphanumeric
    private long            sourceId;
    private String          account;
    private CharSequence    accountId;

    @Decimal
    private long            amount;

    @Decimal
    private long            usedAmount;

    @Decimal
    private long            availableAmount;

    public Balance(BalanceMessage message) {
        currency = AlphanumericCodec.encode(message.getSymbol());
        exchangeId = message.getExchangeId();
        amount = message.getAvailable();

        sourceId = message.getSourceId();
        account = message.hasAccount() ? message.getAccount().toString() : null;

        // A fresh builder gives this balance a key object that no later lookup overwrites.
        accountId = getAccountId(message, new AsciiStringBuilder());

        usedAmount = Decimal64Utils.ZERO;

        availableAmount = amount;
    }

    /**
     * Writes the decoded source id, EligibleLPsInfo.FIELD_SEPARATOR, then the account if present
     * into builder and returns the builder itself, so the key lasts only as long as the builder's
     * content.
     */
    public static CharSequence getAccountId(BalanceMessage message, AsciiStringBuilder builder) {
        AlphanumericCodec.decode(message.getSourceId(), builder);
        builder.append(EligibleLPsInfo.FIELD_SEPARATOR);
        if (message.hasAccount())
            builder.append(message.getAccount());

        return builder;
    }

    public void update(BalanceMessage message) {
        // These asserts run only with assertions enabled; they check that the message belongs to
        // this balance.
        assert currency == AlphanumericCodec.encode(message.getSymbol());
        assert exchangeId == message.getExchangeId();
        assert sourceId == message.getSourceId();
        assert CharSequenceUtil.equals(account, message.getAccount());

        amount = message.getAvailable();
        usedAmount = Decimal64Utils.ZERO;
        availableAmount = amount;
    }

    @Alphanumeric
    public long getCurrency() {
        return currency;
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

    @Decimal
    public long getUsedAmount() {
        return usedAmount;
    }

    public void reserve(@Decimal long reservedAmount) {
        assert Decimal64Utils.isGreaterOrEqual(reservedAmount, Decimal64Utils.ZERO);
        // Reserving past amount caps usedAmount: with amount 100 and used 30, reserving 90 gives
        // used 100 and available 0.
        usedAmount = Decimal64Utils.min(Decimal64Utils.add(usedAmount, reservedAmount), amount);
        availableAmount = Decimal64Utils.subtract(amount, usedAmount);
    }

    public void unreserve(@Decimal long unreservedAmount) {
        assert Decimal64Utils.isGreaterOrEqual(unreservedAmount, Decimal64Utils.ZERO);
        // Unreserving more than is used floors at zero: with used 100, unreserving 150 gives used
        // 0 and available 100.
        usedAmount = Decimal64Utils.max(Decimal64Utils.subtract(usedAmount, unreservedAmount), Decimal64Utils.ZERO);
        availableAmount = Decimal64Utils.subtract(amount, usedAmount);
    }

    @Decimal
    public long getAvailable() {
        return availableAmount;
    }
}
