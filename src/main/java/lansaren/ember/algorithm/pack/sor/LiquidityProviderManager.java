/*
 * Builds and indexes the liquidity providers for one algorithm. Each SORExchangeInfo gets its list
 * position as its exchange index. Two comparators sort bid and ask quotes by commission-adjusted
 * price and the configured priority. Lookups by exchange id are linear scans over the providers
 * array, which never changes after construction.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.algorithm.util.ExchangeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LiquidityProviderManager {
    private final LiquidityProviderInfo [] liquidityProviders;

    private final BidSideQuoteSizeExchangePriorityComparator BID_QUOTES_COMPARATOR;
    private final AskSideQuoteSizeExchangePriorityComparator ASK_QUOTES_COMPARATOR;

    public LiquidityProviderManager(@Nonnull List<SORExchangeInfo> exchangeInfos, String prioritizedExchangesList) {
        // Lists of 64 or more are rejected, so indices stay at most 62 and every index fits a
        // distinct bit of a long mask.
        if (exchangeInfos.size() >= Long.SIZE) // our bitmasks are declared as long
            throw new IllegalArgumentException("Too many exchanges");

        // Both comparators share the parsed priority list, so bid and ask tie-breaking use the
        // same exchange priority.
        long [] prioritizedExchanges = SORUtils.parseCommaSeparatedExchangeList(prioritizedExchangesList);

        BID_QUOTES_COMPARATOR = new BidSideQuoteSizeExchangePriorityComparator (prioritizedExchanges);
        ASK_QUOTES_COMPARATOR = new AskSideQuoteSizeExchangePriorityComparator (prioritizedExchanges);

        this.liquidityProviders = new LiquidityProviderInfo[exchangeInfos.size()];

        for (int i = 0; i < this.liquidityProviders.length; i++) {
            this.liquidityProviders[i] = new LiquidityProviderInfo(exchangeInfos.get(i), i);
        }
    }

    void sortBids (ArrayList <OrderBookQuoteWithCommission> quotes) {
        quotes.sort (BID_QUOTES_COMPARATOR);
    }

    void sortAsks (ArrayList <OrderBookQuoteWithCommission> quotes) {
        quotes.sort (ASK_QUOTES_COMPARATOR);
    }

    /**
     * Returns -1 for an unknown id, and that value must not be used as an array or bit index.
     */
    int getExchangeIndex(@Alphanumeric long exchangeId) {
        for (int i = 0; i < this.liquidityProviders.length; i++) {
            if (this.liquidityProviders[i].getExchangeId() == exchangeId)
                return i;
        }
        return -1;
    }

    @Nullable
    public LiquidityProviderInfo getLPByExchangeId(@Alphanumeric long exchangeId) {
        for (int i = 0; i < this.liquidityProviders.length; i++) {
            LiquidityProviderInfo lpInfo = this.liquidityProviders[i];
            if (lpInfo.getExchangeId() == exchangeId)
                return lpInfo;
        }
        return null;
    }

    /**
     * Position i always holds the provider built with index i, because the constructor assigns
     * them together.
     */
    public LiquidityProviderInfo getLPByIndex(int i) {
        assert this.liquidityProviders[i].getExchangeIndex() == i;
        return this.liquidityProviders[i];
    }

    public int getLPCount() {
        return this.liquidityProviders.length;
    }

    /**
     * Returns a new array on each call, in index order, matching the layout ExecutionPlan expects
     * for exchangeIdByExchangeIndex.
     */
    @Alphanumeric
    public long [] getExchangeIdByExchangeIndex () {
        long [] result = new long [this.liquidityProviders.length];

        for (int i = 0; i < this.liquidityProviders.length; i++) {
            result[i] = this.liquidityProviders[i].getExchangeId();
        }
        return result;
    }

    public List<ExchangeInfo> getExchangeInfos() {
        List<ExchangeInfo> result = new ArrayList<ExchangeInfo>();
        for (int i = 0; i < this.liquidityProviders.length; i++) {
            result.add(this.liquidityProviders[i].getExchangeInfo());
        }

        return result;
    }

}
