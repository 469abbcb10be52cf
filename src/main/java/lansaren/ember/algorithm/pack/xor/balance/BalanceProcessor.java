/*
 * Collects BalanceMessages from a message stream into a three-level index of currency, exchange
 * and account key, keeping one Balance per key with its latest amount. accept filters the stream
 * and process creates or updates entries, while getBalance reads them back. Lookups either match
 * an exact account key or, when none is given, pick the largest amount on that exchange. The index
 * and the scratch key builder are plain fields with no locking.
 */
package lansaren.ember.algorithm.pack.xor.balance;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.util.collections.CharSequenceToObjectMap;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.util.function.Consumer;

public class BalanceProcessor implements Consumer<InstrumentMessage> {

    private final Log logger;

    // Currency -> Exchange -> Account ID -> [Balance]

    private final LongToObjectHashMap<LongToObjectHashMap<CharSequenceToObjectMap<Balance>>>
                    balances = new LongToObjectHashMap<>();

    /**
     * Scratch buffer reused by every process call, so the key it holds is valid only until the
     * next call.
     */
    private AsciiStringBuilder accountIdBuilder = new AsciiStringBuilder();

    public BalanceProcessor(Log logger) {
        this.logger = logger;
    }

    @Override
    public void accept(InstrumentMessage message) {
        if(message instanceof BalanceMessage) {
            process((BalanceMessage) message);
        }
    }

    public void process(BalanceMessage balanceMessage) {

        // A symbol that encodes to Long.MIN_VALUE is dropped without storing anything; getBalance
        // applies the same test to its currency argument.
        long currency = AlphanumericCodec.encode(balanceMessage.getSymbol());

        if(currency != Long.MIN_VALUE) {

            LongToObjectHashMap<CharSequenceToObjectMap<Balance>> currencyBalance = balances.get(currency, null);

            if(currencyBalance == null) {
                currencyBalance = new LongToObjectHashMap<>();
                balances.put(currency, currencyBalance);
            }

            final long exchangeId = balanceMessage.getExchangeId();

            // This local hides the field of the same name and holds only the account map for one
            // currency and exchange.
            CharSequenceToObjectMap<Balance> balances = currencyBalance.get(exchangeId, null);

            if (balances == null) {
                balances = new CharSequenceToObjectMap<>();
                currencyBalance.put(exchangeId, balances);
            }

            // The key is the shared scratch builder, used here just for lookup.
            final CharSequence accountId = Balance.getAccountId(balanceMessage, accountIdBuilder);

            Balance balance = balances.get(accountId);

            if(balance == null) {
                balance = new Balance(balanceMessage);
                // Stored under the Balance's own key rather than the scratch builder, which the
                // next message overwrites.
                balances.put(balance.getAccountId(), balance);
            } else {
                balance.update(balanceMessage);
            }
        }
    }

    /**
     * Returns null if the currency is Long.MIN_VALUE or any level is missing; a null or empty
     * accountId selects the largest balance instead of an exact match.
     */
    public Balance getBalance(@Alphanumeric long currency, long exchangeId, CharSequence accountId) {

        if(currency != Long.MIN_VALUE) {

            final LongToObjectHashMap<CharSequenceToObjectMap<Balance>> currencyBalance =
                    this.balances.get(currency, null);

            if (currencyBalance != null) {

                final CharSequenceToObjectMap<Balance> balances =
                        currencyBalance.get(exchangeId, null);

                if (balances != null) {
                    if (CharSequenceUtil.isEmptyOrNull(accountId)) {
                        return maxBalance(balances);
                    } else {
                        return balances.get(accountId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares amounts as Decimal64 values, keeping the first one seen on ties, so amounts 5, 9, 9
     * return the first 9 met in iteration order; an empty map gives null.
     */
    private Balance maxBalance(CharSequenceToObjectMap<Balance> balances) {
        Balance maxBalance = null;

        for(Balance balance : balances.values()) {
            if(maxBalance == null || Decimal64Utils.isGreater(balance.getAmount(), maxBalance.getAmount())) {
                maxBalance = balance;
            }
        }
        return maxBalance;
    }
}
