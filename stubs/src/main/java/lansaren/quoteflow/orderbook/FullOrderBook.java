// Stand-in for the maker's order book library (quoteflow): one book per exchange from market data packages, queried per exchange or consolidated.
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.L2QuoteIdMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.service.ConnectionStatus;
import lansaren.timebase.api.messages.service.ConnectionStatusChangeMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BasePriceEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.BookUpdateAction;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.ObjectList;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.generated.DecimalLongDecimalLongPair;
import rtmath.containers.interfaces.LogProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Each exchange's side is a list of quotes, best first: L1 entries replace the side with one quote, L2 entries
 * insert, update or delete by level index, L3 entries add, modify or cancel by quote id. A snapshot package
 * (VERTICAL or PERIODICAL) replaces the books of the exchanges in it, as does a BookResetEntry. Entries without
 * an exchange id belong to the message's source. Trade entries leave the book as it is.
 */
public class FullOrderBook implements FullBook {
    private final String symbol;
    private final OrderBookWaitingSnapshotMode snapshotMode;
    private ParticipantIdDecisionMode participantIdMode;
    private DisconnectBehaviour disconnectBehaviour = DisconnectBehaviour.KEEP_EXCHANGE;
    private L2QuoteIdMode l2QuoteIdMode = L2QuoteIdMode.REWRITE;
    private LogProcessor logger;

    private final List<Exchange> exchanges = new ArrayList<>();
    private int packageNumber;
    // consolidated views, rebuilt on the first query after a change
    private View bids;
    private View asks;

    public FullOrderBook(CharSequence symbol) {
        this(symbol, OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
    }

    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode snapshotMode) {
        this(symbol, snapshotMode, null, DataModelType.LEVEL_TWO);
    }

    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode snapshotMode, DataModelType dataModel) {
        this(symbol, snapshotMode, null, dataModel);
    }

    /** Entries tell their own kind (L1, L2, L3), so the data model does not change how they apply. */
    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode snapshotMode,
                         ParticipantIdDecisionMode participantIdMode, DataModelType dataModel) {
        this.symbol = symbol.toString();
        this.snapshotMode = snapshotMode;
        this.participantIdMode = participantIdMode;
    }

    /** Always a String. */
    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    public void setDisconnectBehaviour(DisconnectBehaviour disconnectBehaviour) {
        this.disconnectBehaviour = disconnectBehaviour;
    }

    public void setL2QuoteIdMode(L2QuoteIdMode l2QuoteIdMode) {
        this.l2QuoteIdMode = l2QuoteIdMode;
    }

    public void setParticipantIdSavingMode(ParticipantIdDecisionMode participantIdMode) {
        this.participantIdMode = participantIdMode;
    }

    /** Receives a warning for each entry that does not fit the book. */
    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    /**
     * Applies a package, or a ConnectionStatusChangeMessage (a disconnect drops the exchange's book, or all books when
     * it names no exchange, under CLEAR_EXCHANGE). Other messages are ignored.
     */
    public void update(MarketMessageInfo message) {
        if (message instanceof ConnectionStatusChangeMessage status) {
            if (status.getStatus() == ConnectionStatus.DISCONNECTED && disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE) {
                exchanges.removeIf(e -> status.getExchangeId() == Long.MIN_VALUE || e.exchangeId == status.getExchangeId());
                invalidate();
            }
            return;
        }
        if (!(message instanceof PackageHeaderInfo pack) || !pack.hasEntries())
            return;

        boolean snapshot = pack.getPackageType() == PackageType.VERTICAL_SNAPSHOT || pack.getPackageType() == PackageType.PERIODICAL_SNAPSHOT;
        boolean waiting = snapshotMode == OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT;
        packageNumber++;
        ObjectList<BaseEntryInfo> entries = pack.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            BaseEntryInfo entry = entries.get(i);
            boolean reset = entry instanceof BookResetEntry;
            if (!reset && !(entry instanceof BasePriceEntryInfo))
                continue;
            long exchangeId = entry.hasExchangeId() ? entry.getExchangeId() : message.getSourceId();
            // while waiting, an exchange has a book only once a snapshot of it arrived
            Exchange exchange = snapshot || reset || !waiting ? getOrCreate(exchangeId) : (Exchange) getExchange(exchangeId);
            if (exchange == null)
                continue;
            if (reset || snapshot && exchange.resetIn != packageNumber) {
                exchange.bids.clear();
                exchange.asks.clear();
                exchange.resetIn = packageNumber;
            }
            if (entry instanceof BasePriceEntryInfo priceEntry)
                exchange.apply(priceEntry, snapshot, message.getTimeStampMs());
        }
        invalidate();
    }

    @Override
    public int size() {
        return exchanges.size();
    }

    @Override
    public ExchangeOrderBook get(int index) {
        return exchanges.get(index);
    }

    @Override
    public ExchangeOrderBook getExchange(long exchangeId) {
        for (Exchange exchange : exchanges)
            if (exchange.exchangeId == exchangeId)
                return exchange;
        return null;
    }

    @Override
    public OrderBookQuote getBestQuote(QuoteSide side) {
        List<OrderBookQuote> quotes = view(side).quotes;
        return quotes.isEmpty() ? null : quotes.get(0);
    }

    @Override
    public OrderBookQuote getBestBidQuote() {
        return getBestQuote(QuoteSide.BID);
    }

    @Override
    public OrderBookQuote getBestAskQuote() {
        return getBestQuote(QuoteSide.ASK);
    }

    @Override
    public OrderBookLevel getBestLevel(QuoteSide side) {
        List<OrderBookLevel> levels = view(side).levels;
        return levels.isEmpty() ? null : levels.get(0);
    }

    @Override
    public OrderBookLevel getBestBidLevel() {
        return getBestLevel(QuoteSide.BID);
    }

    @Override
    public OrderBookLevel getBestAskLevel() {
        return getBestLevel(QuoteSide.ASK);
    }

    @Override
    public OrderBookList<OrderBookLevel> getAllLevels(QuoteSide side) {
        return new ListView<>(view(side).levels);
    }

    @Override
    public OrderBookList<OrderBookQuote> getAllQuotes(QuoteSide side) {
        return new ListView<>(view(side).quotes);
    }

    public OrderBookList<OrderBookQuote> getAllBidQuotes() {
        return getAllQuotes(QuoteSide.BID);
    }

    public OrderBookList<OrderBookQuote> getAllAskQuotes() {
        return getAllQuotes(QuoteSide.ASK);
    }

    /** The best quotes of the side, at most count of them, best first. */
    public OrderBookList<OrderBookQuote> getTopQuotes(int count, QuoteSide side) {
        List<OrderBookQuote> quotes = view(side).quotes;
        return new ListView<>(quotes.subList(0, Math.max(0, Math.min(count, quotes.size()))));
    }

    @Override
    public DecimalLongDecimalLongPair getMoneyForVolume(long volume, QuoteSide side, DecimalLongDecimalLongPair result) {
        return moneyForVolume(view(side).levels, volume, result);
    }

    @Override
    public DecimalLongDecimalLongPair getVolumeForMoney(long money, QuoteSide side, DecimalLongDecimalLongPair result) {
        long spent = Decimal64Utils.ZERO;
        long volume = Decimal64Utils.ZERO;
        for (OrderBookLevel level : view(side).levels) {
            long left = Decimal64Utils.subtract(money, spent);
            if (!Decimal64Utils.isPositive(left))
                break;
            long cost = Decimal64Utils.multiply(level.getPrice(), level.getSize());
            if (Decimal64Utils.isLessOrEqual(cost, left)) {
                spent = Decimal64Utils.add(spent, cost);
                volume = Decimal64Utils.add(volume, level.getSize());
            } else {
                spent = money;
                volume = Decimal64Utils.add(volume, Decimal64Utils.divide(left, level.getPrice()));
            }
        }
        result.setFirst(spent);
        result.setSecond(volume);
        return result;
    }

    private static DecimalLongDecimalLongPair moneyForVolume(List<OrderBookLevel> levels, long volume, DecimalLongDecimalLongPair result) {
        long money = Decimal64Utils.ZERO;
        long filled = Decimal64Utils.ZERO;
        for (OrderBookLevel level : levels) {
            long left = Decimal64Utils.subtract(volume, filled);
            if (!Decimal64Utils.isPositive(left))
                break;
            long size = Decimal64Utils.min(level.getSize(), left);
            money = Decimal64Utils.add(money, Decimal64Utils.multiply(size, level.getPrice()));
            filled = Decimal64Utils.add(filled, size);
        }
        result.setFirst(money);
        result.setSecond(filled);
        return result;
    }

    private Exchange getOrCreate(long exchangeId) {
        Exchange exchange = (Exchange) getExchange(exchangeId);
        if (exchange == null)
            exchanges.add(exchange = new Exchange(exchangeId));
        return exchange;
    }

    private void invalidate() {
        bids = asks = null;
    }

    private View view(QuoteSide side) {
        if (side == QuoteSide.BID)
            return bids != null ? bids : (bids = new View(side));
        return asks != null ? asks : (asks = new View(side));
    }

    private void warn(String text) {
        if (logger != null)
            logger.log(false, symbol + ": " + text);
    }

    private static boolean isBetter(long price, long than, QuoteSide side) {
        return side == QuoteSide.BID ? Decimal64Utils.isGreater(price, than) : Decimal64Utils.isLess(price, than);
    }

    /** Groups quotes sorted best first into levels. */
    private static List<OrderBookLevel> levels(List<? extends OrderBookQuote> quotes) {
        List<OrderBookLevel> levels = new ArrayList<>();
        Level level = null;
        for (OrderBookQuote quote : quotes) {
            if (level == null || !Decimal64Utils.isEqual(level.price, quote.getPrice()))
                levels.add(level = new Level(quote.getPrice()));
            level.size = Decimal64Utils.add(level.size, quote.getSize());
            level.quotes.addLast(quote);
        }
        return levels;
    }

    /** One side consolidated over the visible exchanges: by price, best first; at one price in exchange and queue order. */
    private final class View {
        final List<OrderBookQuote> quotes = new ArrayList<>();
        final List<OrderBookLevel> levels;

        View(QuoteSide side) {
            for (Exchange exchange : exchanges)
                if (!exchange.hidden)
                    quotes.addAll(exchange.side(side));
            quotes.sort((a, b) -> isBetter(a.getPrice(), b.getPrice(), side) ? -1 : isBetter(b.getPrice(), a.getPrice(), side) ? 1 : 0);
            levels = levels(quotes);
        }
    }

    private final class Exchange implements ExchangeOrderBook {
        final long exchangeId;
        final List<Quote> bids = new ArrayList<>();
        final List<Quote> asks = new ArrayList<>();
        int resetIn;
        boolean hidden;

        Exchange(long exchangeId) {
            this.exchangeId = exchangeId;
        }

        List<Quote> side(QuoteSide side) {
            return side == QuoteSide.BID ? bids : asks;
        }

        void apply(BasePriceEntryInfo entry, boolean snapshot, long time) {
            if (entry.getSide() == null) {
                warn("entry without side: " + entry);
                return;
            }
            List<Quote> quotes = side(entry.getSide());
            if (entry instanceof L1EntryInfo) {
                quotes.clear();
                if (Decimal64Utils.isPositive(entry.getSize()) && !Decimal64Utils.isNaN(entry.getPrice()))
                    quotes.add(newQuote(entry, snapshot, time));
            } else if (entry instanceof L2EntryNewInfo l2) {
                int level = l2.getLevel();
                if (level < 0 || level > quotes.size()) {
                    warn("L2 insert at level " + level + " of " + quotes.size() + ", added last: " + entry);
                    level = quotes.size();
                }
                quotes.add(level, newQuote(entry, snapshot, time));
            } else if (entry instanceof L2EntryUpdateInfo l2) {
                int level = l2.getLevel();
                if (level < 0 || level >= quotes.size()) {
                    warn("L2 update of missing level " + level + ": " + entry);
                } else if (l2.getAction() == BookUpdateAction.DELETE) {
                    quotes.remove(level);
                } else {
                    Quote quote = quotes.get(level);
                    set(quote, entry, snapshot, time);
                    if (entry.getQuoteId() != null && (quote.quoteId == null || l2QuoteIdMode == L2QuoteIdMode.REWRITE))
                        quote.quoteId = entry.getQuoteId().toString();
                }
            } else if (entry instanceof L3EntryNewInfo l3) {
                Quote old = find(quotes, entry.getQuoteId());
                if (old != null)
                    quotes.remove(old);
                insert(quotes, newQuote(entry, snapshot, time), l3.getInsertType() == InsertType.ADD_FRONT);
            } else if (entry instanceof L3EntryUpdateInfo l3) {
                Quote quote = find(quotes, entry.getQuoteId());
                if (quote == null) {
                    warn("L3 update of unknown quote: " + entry);
                } else if (l3.getAction() == QuoteUpdateAction.CANCEL) {
                    quotes.remove(quote);
                } else if (!Decimal64Utils.isNull(entry.getPrice()) && !Decimal64Utils.isEqual(entry.getPrice(), quote.price)) {
                    // a new price loses the queue position
                    quotes.remove(quote);
                    set(quote, entry, snapshot, time);
                    insert(quotes, quote, false);
                } else {
                    set(quote, entry, snapshot, time);
                }
            }
        }

        private Quote newQuote(BasePriceEntryInfo entry, boolean snapshot, long time) {
            Quote quote = new Quote(exchangeId, entry.getSide());
            set(quote, entry, snapshot, time);
            quote.quoteId = entry.getQuoteId() == null ? null : entry.getQuoteId().toString();
            return quote;
        }

        private void set(Quote quote, BasePriceEntryInfo entry, boolean snapshot, long time) {
            if (!Decimal64Utils.isNull(entry.getPrice()))
                quote.price = entry.getPrice();
            if (!Decimal64Utils.isNull(entry.getSize()))
                quote.size = entry.getSize();
            quote.time = time;
            if (entry.getParticipantId() != null && (snapshot || participantIdMode != ParticipantIdDecisionMode.SAVE_FROM_SNAPSHOT))
                quote.participantId = entry.getParticipantId().toString();
        }

        /** After the quotes at a better price, and before (front) or after (back) those at the same price. */
        private void insert(List<Quote> quotes, Quote quote, boolean front) {
            int i = 0;
            while (i < quotes.size() && (isBetter(quotes.get(i).price, quote.price, quote.side)
                    || !front && Decimal64Utils.isEqual(quotes.get(i).price, quote.price)))
                i++;
            quotes.add(i, quote);
        }

        private Quote find(List<Quote> quotes, CharSequence quoteId) {
            if (quoteId != null)
                for (Quote quote : quotes)
                    if (quote.quoteId != null && quote.quoteId.contentEquals(quoteId))
                        return quote;
            return null;
        }

        @Override
        public long getExchangeId() {
            return exchangeId;
        }

        @Override
        public OrderBookQuote getBestQuote(QuoteSide side) {
            List<Quote> quotes = side(side);
            return quotes.isEmpty() ? null : quotes.get(0);
        }

        @Override
        public OrderBookLevel getBestLevel(QuoteSide side) {
            List<OrderBookLevel> levels = levels(side(side));
            return levels.isEmpty() ? null : levels.get(0);
        }

        @Override
        public OrderBookList<OrderBookLevel> getAllAskLevels() {
            return new ListView<>(levels(asks));
        }

        @Override
        public OrderBookList<OrderBookLevel> getAllBidLevels() {
            return new ListView<>(levels(bids));
        }

        @Override
        public DecimalLongDecimalLongPair getMoneyForVolume(long volume, QuoteSide side, DecimalLongDecimalLongPair result) {
            return moneyForVolume(levels(side(side)), volume, result);
        }

        @Override
        public void hideExchange() {
            hidden = true;
            invalidate();
        }

        @Override
        public void unhideExchange() {
            hidden = false;
            invalidate();
        }
    }

    private static final class Quote implements OrderBookQuote {
        final long exchangeId;
        final QuoteSide side;
        long price = Decimal64Utils.NULL;
        long size = Decimal64Utils.NULL;
        long time = Long.MIN_VALUE;
        String quoteId;
        String participantId;

        Quote(long exchangeId, QuoteSide side) {
            this.exchangeId = exchangeId;
            this.side = side;
        }

        @Override
        public long getExchangeId() {
            return exchangeId;
        }

        @Override
        public QuoteSide getQuoteSide() {
            return side;
        }

        @Override
        public long getPrice() {
            return price;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public long getTime() {
            return time;
        }

        /** A quote its entries gave no id (L1, L2 from feeds without ids) is named by side and price, e.g. "ASK@100.5". */
        @Override
        public CharSequence getQuoteId() {
            return quoteId != null ? quoteId : side + "@" + Decimal64Utils.toString(price);
        }

        @Override
        public CharSequence getParticipantId() {
            return participantId;
        }
    }

    private static final class Level implements OrderBookLevel {
        final long price;
        long size = Decimal64Utils.ZERO;
        final BufferedLinkedList<OrderBookQuote> quotes = new BufferedLinkedList<>(4);

        Level(long price) {
            this.price = price;
        }

        @Override
        public long getPrice() {
            return price;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public BufferedLinkedList<OrderBookQuote> getQuotes() {
            return quotes;
        }
    }

    private static final class ListView<T> implements OrderBookList<T> {
        private final List<T> items;

        ListView(List<? extends T> items) {
            this.items = Collections.unmodifiableList(items);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public T getObjectAt(int index) {
            return items.get(index);
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public Iterator<T> iterator() {
            return items.iterator();
        }
    }
}
