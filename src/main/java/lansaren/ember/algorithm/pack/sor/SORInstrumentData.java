/*
 * Keeps the per-symbol market state used by SOR: a level-two order book, the active SOR orders on
 * the symbol, and the time of the last market package seen from each liquidity provider.
 * onMarketMessage sends book messages into the order book and status messages to the per-exchange
 * record. Trade entries inside packages are classified as buy or sell passive fills and forwarded
 * to the per-exchange record of their exchange. Callers read the book for worst prices and the
 * timestamps for a bitmask of exchanges whose data is older than a cut-off.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.md.AbstractInstrumentDataEx;
import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.service.ExchangeStatusChangeMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.TradeEntry;

import java.util.ArrayList;
import java.util.List;

import rtmath.containers.interfaces.LogProcessor;

public final class SORInstrumentData extends AbstractInstrumentDataEx<SORPerExchangeAlgoInstrumentData> {
    /**
     * One log adapter shared by the order books of every instance.
     */
    private static final LogProcessor LOG_PROCESSOR = new LogProcessorAdapter();

    private final List<SOROrder> activeOrders = new ArrayList<>();

    private final LiquidityProviderManager liquidityProviderManager;

    private final FullOrderBook orderBook;

    /**
     * Indexed by the liquidity provider manager's exchange index and sized once from getLPCount. A
     * value of 0 means no package has been seen from that exchange.
     */
    private final long[] exchangeTimestamps;

    public SORInstrumentData(CharSequence symbol, InstrumentType instrumentType, LiquidityProviderManager liquidityProviderManager) {
        super(symbol, instrumentType);
        this.liquidityProviderManager = liquidityProviderManager;
        this.exchangeTimestamps = new long[liquidityProviderManager.getLPCount()];
        //todo: add disconnect behaviour rule in SORExchangeInfo
        orderBook = new FullOrderBook(getSymbol(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT, DataModelType.LEVEL_TWO);
        orderBook.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
        orderBook.setLogger(LOG_PROCESSOR);
    }

    @Override
    protected SORPerExchangeAlgoInstrumentData createPerExchangeInstrument(@Alphanumeric long exchangeId) {
        return new SORPerExchangeAlgoInstrumentData(exchangeId);
    }

    List<SOROrder> getActiveOrders() {
        return activeOrders;
    }

    public FullOrderBook getOrderBook() {
        return orderBook;
    }

    /**
     * Registering an order also links it back to this instance, so the order can reach this book
     * and state.
     */
    void addOrder(SOROrder order) {
        activeOrders.add(order);
        order.setInstrumentData(this);
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        if (message instanceof MarketMessageInfo) {
            processMarketData((MarketMessageInfo) message);
        } else if (message instanceof ExchangeStatusChangeMessage) {
            onExchangeStatusChanged((ExchangeStatusChangeMessage) message);
        }
    }

    private void onExchangeStatusChanged(ExchangeStatusChangeMessage message) {
        getOrCreatePerExchangeInstrument(message.getExchangeId()).setExchangeStatus(message.getStatus());
    }

    private void processMarketData(MarketMessageInfo msg) {
        // The book is updated before any trades are forwarded, so the mid-price fallback in
        // onTradeMessage sees the book including this message.
        orderBook.update(msg);

        // records the time of the latest package per exchange and forwards trades
        if (msg instanceof PackageHeaderInfo) {
            PackageHeaderInfo packageHeaderInfo = (PackageHeaderInfo) msg;
            if (packageHeaderInfo.hasEntries()) {
                for (int i = 0; i < packageHeaderInfo.getEntries().size(); i++) {
                    BaseEntryInfo entryInfo = packageHeaderInfo.getEntries().get(i);
                    // Only the first entry's exchange receives the package time, so a package that
                    // mixes exchanges updates just that one. An exchange the manager does not
                    // know, with a negative index, is skipped.
                    if (i == 0) {
                        int exchangeIndex = liquidityProviderManager.getExchangeIndex(entryInfo.getExchangeId());
                        if (exchangeIndex >= 0)
                            exchangeTimestamps[exchangeIndex] = msg.getTimeStampMs();
                    }

                    if (!(entryInfo instanceof TradeEntry))
                        continue;

                    onTradeMessage((TradeEntry) entryInfo, msg.getTimeStampMs()); //todo add exchange status
                }
            }
        }
    }

    void onTradeMessage(TradeEntry tradeEntry, @Timestamp long timestamp) {
        boolean buyPassiveFill;
        if (tradeEntry.hasSide()) {
            buyPassiveFill = tradeEntry.getSide() == AggressorSide.BUY;
        } else {
            // Without an aggressor side, the trade price is compared with the mid of the best bid
            // and best ask. A missing side of the book counts as zero.
            long bid = Decimal64Utils.ZERO;
            long ask = Decimal64Utils.ZERO;
            if (orderBook.getBestBidQuote() != null)
                bid = orderBook.getBestBidQuote().getPrice();
            if (orderBook.getBestAskQuote() != null)
                ask = orderBook.getBestAskQuote().getPrice();

            long midPrice = Decimal64Utils.divideByInteger(Decimal64Utils.add(bid, ask), 2);


            // For example, bid 99 and ask 101 give a mid of 100, so a trade at 100 or above counts
            // as a buy passive fill. With an empty ask side, a bid of 99 gives a mid of 49.5.
            buyPassiveFill = Decimal64Utils.isGreaterOrEqual(tradeEntry.getPrice(), midPrice);
        }

        getOrCreatePerExchangeInstrument(tradeEntry.getExchangeId()).onTradeMessage(tradeEntry, buyPassiveFill, timestamp);
    }

    @Decimal
    long getWorstPrice(Side side) {
        // A buy reads the ask side and a sell reads the bid side. The price of the last level in
        // that list is returned, or NaN when that side is empty.
        OrderBookList orderBookLevels = orderBook.getAllLevels(side == Side.BUY? QuoteSide.ASK: QuoteSide.BID);
        if (orderBookLevels.size() == 0) {
            return Decimal64Utils.NaN;
        }

        return ((OrderBookLevel) orderBookLevels.getObjectAt(orderBookLevels.size() - 1)).getPrice();
    }

    long getStaleExchangeDataBitmask(@Timestamp long cutOffTime) {
        long  result = 0;
        for (int exchangeIndex = 0; exchangeIndex < exchangeTimestamps.length; exchangeIndex++) {
            // Exchanges never seen, with a timestamp of 0, are not reported. For example, index 2
            // with timestamp 1000 and a cut-off of 1500 sets bit value 4 (1L << 2).
            if (exchangeTimestamps[exchangeIndex] != 0 && exchangeTimestamps[exchangeIndex] < cutOffTime)
                result = result | (1L << exchangeIndex);
        }

        return result;
    }
}
