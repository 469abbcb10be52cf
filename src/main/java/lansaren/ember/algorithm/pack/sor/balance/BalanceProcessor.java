/*
 * Consumes a message stream, keeps the latest balance per currency, exchange and account key, and
 * answers how much volume a slice may take against those balances. process creates or refreshes a
 * Balance in a three-level map and, when built with an algorithm, asks it to reserve its active
 * orders against the refreshed balance, since update drops all reservations. getBalance and
 * getAvailableBalance read the same map while sizing slices, and printBalances logs the balances
 * behind an execution plan.
 */
package lansaren.ember.algorithm.pack.sor.balance;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.algorithm.pack.sor.ExecutionPlan;
import lansaren.ember.algorithm.pack.sor.ExecutionPlanEntry;
import lansaren.ember.algorithm.pack.sor.SORAlgorithm;
import lansaren.ember.algorithm.pack.sor.SOROrder;
import lansaren.ember.message.trade.Side;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.util.collections.CharSequenceToObjectMap;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.util.function.Consumer;

public class BalanceProcessor implements Consumer<InstrumentMessage> {
    private final Log                                                       logger;
    private SORAlgorithm algorithm = null;
    /**
     * The nested maps go from currency code to exchange id to the account key built by
     * Balance.getAccountId.
     */
    private final LongToObjectHashMap<LongToObjectHashMap<CharSequenceToObjectMap<Balance>>>
                                                                            balances = new LongToObjectHashMap<>();
    /**
     * This builder is reused for every lookup in process, so the key it holds is overwritten by
     * the next message.
     */
    private AsciiStringBuilder                                              accountIdBuilder = new AsciiStringBuilder();

    public BalanceProcessor(Log logger) {
        this.logger = logger;
    }

    /**
     * With an algorithm set, every processed balance triggers reserveActiveOrdersBalance; the
     * logger-only constructor leaves that step out.
     */
    public BalanceProcessor(SORAlgorithm algorithm) {
        this(algorithm.getContext().getLogger());
        this.algorithm = algorithm;
    }

    @Override
    public void accept(InstrumentMessage message) {
        // Messages of any other type are ignored.
        if (message instanceof BalanceMessage)
            process((BalanceMessage) message);
    }

    public void process(BalanceMessage message) {
        long currency = AlphanumericCodec.encode(message.getSymbol());

        // Long.MIN_VALUE is the value getBalance treats as no currency, so such messages are
        // dropped here.
        if (currency == Long.MIN_VALUE)
            return;

        LongToObjectHashMap<CharSequenceToObjectMap<Balance>> currencyBalance = this.balances.get(currency, null);

        if (currencyBalance == null) {
            currencyBalance = new LongToObjectHashMap<>();
            this.balances.put(currency, currencyBalance);
        }

        long exchangeId = message.getExchangeId();

        CharSequenceToObjectMap<Balance> balances = currencyBalance.get(exchangeId, null);

        if (balances == null) {
            balances = new CharSequenceToObjectMap<>();
            currencyBalance.put(exchangeId, balances);
        }

        CharSequence accountId = Balance.getAccountId(message, accountIdBuilder.clear());
        Balance balance = balances.get(accountId);

        if (balance == null) {
            balance = new Balance(message);
            // The map key is the balance's own account id, not the shared builder, which the next
            // call clears.
            balances.put(balance.getAccountId(), balance);
        } else
            balance.update(message);

        // This runs after update, so the reservations that update cleared are applied again.
        if (algorithm != null)
            algorithm.reserveActiveOrdersBalance(balance);
    }

    // If accountId is empty, the balance with the largest available amount is returned
    public Balance getBalance(@Alphanumeric long currency, @Alphanumeric long exchangeId, CharSequence accountId) {
        // Returns null for the Long.MIN_VALUE currency, for an unknown currency or exchange, and
        // for an unknown account key.
        if (currency != Long.MIN_VALUE) {
            LongToObjectHashMap<CharSequenceToObjectMap<Balance>> currencyBalance = this.balances.get(currency, null);

            if (currencyBalance != null) {
                CharSequenceToObjectMap<Balance> balances = currencyBalance.get(exchangeId, null);

                if (balances != null) {
                    if (CharSequenceUtil.isEmptyOrNull(accountId))
                        return maxBalance(balances);
                    else
                        return balances.get(accountId);
                }
            }

        }

        return null;
    }

    /**
     * Returns null for an empty map; when available amounts are equal, the first balance iterated
     * is kept.
     */
    private Balance maxBalance(CharSequenceToObjectMap<Balance> balances) {
        Balance maxBalance = null;

        for (Balance balance : balances.values()) {
            if (maxBalance == null || Decimal64Utils.isGreater(balance.getAvailable(), maxBalance.getAvailable()))
                maxBalance = balance;
        }

        return maxBalance;
    }

    // Returns how much volume we can process on exchange given usedLiquidity
    // If accountId is not empty, it selects the account to use
    // If it's empty, the best balance is picked and its account id is appended to accountId
    @Decimal
    public long getAvailableBalance(FullBook orderBook, @Decimal long price, Side side, @Alphanumeric long currency,
                                    @Alphanumeric long exchangeId, AsciiStringBuilder accountId, @Decimal long usedLiquidity, @Decimal long volumeToProcess)
    {
        long        balanceAmount = Decimal64Utils.ZERO;

        Balance     balance = getBalance(currency, exchangeId, accountId);

        if (balance != null) {
            balanceAmount = balance.getAvailable();

            // The chosen account is written back only when the caller asked for none, so the
            // caller learns which account was picked.
            if (accountId.isEmpty())
                accountId.append(balance.getAccountId());
        }

        // A missing balance, or a zero or negative available amount, allows no volume.
        if (!Decimal64Utils.isPositive(balanceAmount))
            return Decimal64Utils.ZERO;

        long    allowedLiquidity = balanceAmount;

        // For a sell, the available balance is used directly as volume.
        if (side == Side.BUY) {
            // Balance is in term currency, so convert it to volume using the order price
            long    orderPrice = price;

            // TODO avoid check for price = NaN, move check to outside of method
            if (Decimal64Utils.isNaN(price)) {
                // In this case we just pick the best ask
                OrderBookQuote orderBookQuote = orderBook.getBestAskQuote();

                if (orderBookQuote == null) {
                    logger.warn().append("Could not estimate price to check balance on exchange ").appendAlphanumeric(exchangeId).commit();
                    // With no price to convert by, the balance does not limit this slice and the
                    // full requested volume is returned.
                    return volumeToProcess;
                }

                orderPrice = orderBookQuote.getPrice();
            }

            // Example: available 1000 and a best ask of 50 give 20; with usedLiquidity 5 the
            // allowance is 15, and a volumeToProcess of 10 returns 10.
            allowedLiquidity = Decimal64Utils.divide(balanceAmount, orderPrice);
        }

        // Reduce this allowed liquidity by usedLiquidity, because some liquidity is used by previous slices
        allowedLiquidity = Decimal64Utils.subtract(allowedLiquidity, usedLiquidity);

        // If all allowed liquidity is used, return 0
        if (!Decimal64Utils.isPositive(allowedLiquidity))
            return Decimal64Utils.ZERO;

        return Decimal64Utils.min(volumeToProcess, allowedLiquidity);
    }

    /**
     * Builds at most two info lines, one for plan exchanges that have a balance and one for those
     * without, each opened on first use and committed at the end. An empty plan account picks the
     * largest balance, and the Long.MIN_VALUE currency of a non-FX parent puts every exchange in
     * the second line.
     */
    public void printBalances(SOROrder parent, ExecutionPlan plan) {
        if (logger.isInfoEnabled() && !plan.isEmpty()) {
            LogEntry    balanceEntry = null;
            LogEntry    noBalanceEntry = null;

            for (ExecutionPlanEntry planEntry : plan.getEntries()) {
                long        exchangeId = planEntry.getExchangeId();
                Balance     balance = getBalance(parent.getCurrencyForBalancingL(), exchangeId, planEntry.getAccount());

                if (balance != null) {
                    if (balanceEntry == null)
                        balanceEntry = logger.info().append("[").append(parent.getOrderId()).append("] Balances for ").appendAlphanumeric(parent.getCurrencyForBalancingL()).append(" ");

                    balanceEntry = balanceEntry.appendAlphanumeric(exchangeId).append(": ").appendDecimal64(balance.getAmount()).append(" ");
                } else {
                    if (noBalanceEntry == null)
                        noBalanceEntry = logger.info().append("[").append(parent.getOrderId()).append("] Don't have ").
                                appendAlphanumeric(parent.getCurrencyForBalancingL()).append(" balance on ");

                    noBalanceEntry = noBalanceEntry.appendAlphanumeric(exchangeId).append(" ");
                }
            }

            if (balanceEntry != null)
                balanceEntry.commit();

            if (noBalanceEntry != null)
                noBalanceEntry.commit();
        }
    }
}
