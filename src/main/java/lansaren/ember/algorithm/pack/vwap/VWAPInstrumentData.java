/*
 * Keeps a full order book for one instrument, updated from market messages, and caches the best
 * ask and bid after each update. After caching, it tells the algorithm once for each active VWAP
 * order. Orders join through addOrder, which also links the order back to this object. VWAPOrder
 * reads the cached prices and calls getBestLevel for the best price on one side, which can be
 * limited to chosen exchanges.
 */
package lansaren.ember.algorithm.pack.vwap;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.md.AlgoInstrumentData;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;

import java.util.ArrayList;
import java.util.List;

public class VWAPInstrumentData extends AlgoInstrumentData {
    /**
     * Orders driven by this instrument's market updates. addOrder appends to it and
     * VWAPOrder.onDeactivate removes from it.
     */
    final List<VWAPOrder>   activeOrders = new ArrayList<>();
    final VWAPAlgorithm algorithm;

    private final FullOrderBook orderBook;

    /**
     * Cached top of book, NaN while that side of the book is empty. VWAPOrder uses these for its
     * passive-price fallback and its spread check.
     */
    @Decimal
    long lastAskPrice = Decimal64Utils.NaN;
    @Decimal
    long lastAskQuantity = Decimal64Utils.NaN;
    @Decimal
    long lastBidPrice = Decimal64Utils.NaN;
    @Decimal
    long lastBidQuantity = Decimal64Utils.NaN;


    VWAPInstrumentData(CharSequence symbol, InstrumentType instrumentType, VWAPAlgorithm algorithm) {
        super(symbol, instrumentType);

        this.algorithm = algorithm;

        orderBook = new FullOrderBook(getSymbol(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);

        orderBook.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
    }

    public FullOrderBook getOrderBook() {
        return orderBook;
    }


    @Override
    public void onMarketMessage(final InstrumentMessage message) {
        if (message instanceof MarketMessageInfo) {
            orderBook.update((MarketMessageInfo) message);

            // The cache is refreshed before the loop below, so each onBestBidOffer call already
            // sees the new prices.
            final OrderBookLevel ask = orderBook.getBestAskLevel();
            final OrderBookLevel bid = orderBook.getBestBidLevel();

            lastAskPrice = ask != null ? ask.getPrice() : Decimal64Utils.NaN;
            lastAskQuantity = ask != null ? ask.getSize() : Decimal64Utils.NaN;
            lastBidPrice = bid != null ? bid.getPrice() : Decimal64Utils.NaN;
            lastBidQuantity = bid != null ? bid.getSize() : Decimal64Utils.NaN;

            // Non-market messages skip both the book update and these notifications.
            for (final VWAPOrder activeOrder : activeOrders) {
                algorithm.onBestBidOffer(activeOrder);
            }
        }
    }

    /**
     * Mutable accumulator for the best price on one side across several books, where quantities at
     * an equal best price are summed. For example, buy-side levels 100 x 5, 101 x 3 and 101 x 2
     * give 101 with quantity 5.
     */
    public static class OBLevel {

        private Side side = null;

        @Decimal
        private long price = Decimal64Utils.NULL;

        @Decimal
        private long quantity = Decimal64Utils.NULL;

        public OBLevel() {
        }

        public Side getSide() {
            return side;
        }

        public long getPrice() {
            return price;
        }

        public long getQuantity() {
            return quantity;
        }

        /**
         * Must be called before a series of apply calls, because it sets the side that isBetter
         * compares by and clears the previous result.
         */
        public void reset(Side side) {
            this.side = side;
            this.price = Decimal64Utils.NULL;
            this.quantity = Decimal64Utils.NULL;
        }

        public void apply(OrderBookLevel level) {
            // A null level, such as an empty side on one exchange, leaves the accumulated result
            // unchanged.
            if (level == null)
                return;

            long levelPrice = level.getPrice();

            if (isBetter(levelPrice)) {
                this.price = levelPrice;
                this.quantity = level.getSize();
            } else if (Decimal64Utils.isEqual(levelPrice, price))
                this.quantity = Decimal64Utils.add(this.quantity, level.getSize());

        }

        /**
         * A NaN stored price counts as no level yet, so the first level is taken. On BUY a higher
         * price is better, and on other sides a lower one.
         */
        private boolean isBetter(@Decimal long price) {
            if (Decimal64Utils.isNaN(this.price))
                return true;

            return side == Side.BUY ? Decimal64Utils.isGreater(price, this.price) : Decimal64Utils.isLess(price, this.price);
        }
    }

    /**
     * One instance is shared by every VWAPInstrumentData, so each getBestLevel call overwrites the
     * object the previous call returned. Callers must read it before calling again.
     */
    private static final OBLevel obLevel = new OBLevel();

    public OBLevel getBestLevel(Side side, List<Long> exchangeIds) {
        obLevel.reset(side);

        QuoteSide quoteSide = toQuoteSide(side);
        // With exchange ids, each exchange's best level is merged. A null or empty list uses the
        // book's consolidated best level instead.
        if (exchangeIds != null && exchangeIds.size() > 0) {
            for (long exchangeId : exchangeIds) {
                obLevel.apply(orderBook.getExchange(exchangeId).getBestLevel(quoteSide));
            }
        } else {
            obLevel.apply(orderBook.getBestLevel(quoteSide));
        }

        return obLevel;
    }

    /**
     * BUY maps to BID, and every other side maps to ASK.
     */
    private static QuoteSide toQuoteSide(Side side) {
        return side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK;
    }

    public void addOrder(VWAPOrder order) {
        activeOrders.add(order);
        order.setInstrumentData(this);
    }
}
