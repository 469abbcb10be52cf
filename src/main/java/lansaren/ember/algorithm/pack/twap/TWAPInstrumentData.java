/*
 * Keeps per-symbol market state for TWAP: a full order book fed by market messages, the last best
 * bid and ask, and the TWAP parents trading the symbol. Each book update refreshes the cached top
 * of book, then calls the algorithm's onBestBidOffer for every registered parent. getBestLevel
 * merges the best level for one side across the whole book or a chosen set of exchanges into one
 * static OBLevel holder, which each call resets and overwrites.
 */
package lansaren.ember.algorithm.pack.twap;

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

class TWAPInstrumentData extends AlgoInstrumentData {

    /**
     * NaN until the first update and whenever that side of the book has no level.
     */
    @Decimal    long            lastAskPrice = Decimal64Utils.NaN;
    @Decimal    long            lastAskQuantity = Decimal64Utils.NaN;

    @Decimal    long            lastBidPrice = Decimal64Utils.NaN;
    @Decimal    long            lastBidQuantity = Decimal64Utils.NaN;

    /**
     * Parents added by addOrder, in arrival order; every book update visits each one.
     */
    final List<TWAPOrder>       activeOrders = new ArrayList<> ();
    final TWAPAlgorithm         algorithm;

    private final FullOrderBook orderBook;

    TWAPInstrumentData (CharSequence symbol, InstrumentType instrumentType, TWAPAlgorithm algorithm) {
        super(symbol, instrumentType);

        this.algorithm = algorithm;
        this.orderBook = new FullOrderBook(getSymbol(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        this.orderBook.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
    }

    public FullOrderBook getOrderBook() {
        return orderBook;
    }

    public void onMarketMessage(InstrumentMessage message) {
        // Messages of other types leave the book and cached prices untouched.
        if (message instanceof MarketMessageInfo) {
            orderBook.update ((MarketMessageInfo) message);

            final OrderBookLevel ask = orderBook.getBestAskLevel();
            final OrderBookLevel bid = orderBook.getBestBidLevel();

            lastAskPrice = ask != null ? ask.getPrice() : Decimal64Utils.NaN;
            lastAskQuantity = ask != null ? ask.getSize() : Decimal64Utils.NaN;

            lastBidPrice = bid != null ? bid.getPrice() : Decimal64Utils.NaN;
            lastBidQuantity = bid != null ? bid.getSize() : Decimal64Utils.NaN;

            // Indexed loop over the live list, calling onBestBidOffer once per parent.
            for (int i = 0; i < activeOrders.size(); ++i) {
                algorithm.onBestBidOffer(activeOrders.get(i));
            }

        }
    }

    /**
     * Returns minimum ask price, maximum bid price and quantity at the corresponding price.
     * @param side order side
     * @param exchangeIds exchanges to look at; all exchanges when null or empty
     * @return the shared best level holder
     */
    public OBLevel getBestLevel(Side side, List<Long> exchangeIds) {

        // Resetting with the side decides whether a higher or lower price counts as better in
        // apply.
        obLevel.reset(side);
        final QuoteSide qSide = toQuoteSide(side);

        // Example: BUY with exchanges A and B at bid 10.1 size 3 and 10.1 size 2 gives 10.1 with
        // size 5; a null or empty list uses the whole book's best level.
        if (exchangeIds != null && exchangeIds.size() > 0) {
            int cnt = exchangeIds.size();
            for (int i = 0; i < cnt; ++i) {
                obLevel.apply(orderBook.getExchange(exchangeIds.get(i)).getBestLevel(qSide));
            }
        } else {
            obLevel.apply(orderBook.getBestLevel(qSide));
        }

        return obLevel;
    }

    /**
     * BUY reads the bid side; any other side reads the ask side.
     */
    private static final QuoteSide toQuoteSide(Side side) {
        return side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK;
    }

    public void addOrder(TWAPOrder order) {
        this.activeOrders.add(order);
        order.setInstrumentData(this);
    }

    public static class OBLevel {
        private Side    side = null;
        private @Decimal long price = Decimal64Utils.NULL;
        private @Decimal long quantity = Decimal64Utils.NULL;

        public Side getSide() {
            return side;
        }

        public long getPrice() {
            return price;
        }

        public long getQuantity() {
            return quantity;
        }

        public void reset(Side side) {
            this.side = side;
            this.price = Decimal64Utils.NULL;
            this.quantity = Decimal64Utils.NULL;
        }

        /**
         * Null levels are skipped. A better price replaces both fields; an equal price adds its
         * size. Example, BUY: 10.0 size 5, then 10.1 size 3, then 10.1 size 2 ends at 10.1 with
         * size 5.
         */
        public void apply(OrderBookLevel level) {
            if (level == null) {
                return;
            }

            final long levelPrice = level.getPrice();

            if (isBetter(levelPrice)) {
                // update both price and size
                this.price = levelPrice;
                this.quantity = level.getSize();
            } else {
                if (Decimal64Utils.isEqual(levelPrice, this.price)) {
                    // update only size
                    this.quantity = Decimal64Utils.add(this.quantity, level.getSize());
                }
            }
        }

        /**
         * When the held price is NaN any price counts as better; otherwise higher wins for BUY and
         * lower for other sides.
         */
        private boolean isBetter(@Decimal long price) {
            if (Decimal64Utils.isNaN(this.price)) {
                return true;
            }

            return this.side == Side.BUY ?
                    Decimal64Utils.isGreater(price, this.price) :
                    Decimal64Utils.isLess(price, this.price);
        }
    }

    /**
     * A single instance shared by every TWAPInstrumentData, so a returned level is valid only
     * until the next getBestLevel call.
     */
    private static  final OBLevel obLevel = new OBLevel();
}
