/*
 * Keeps per-instrument market state for PVOL: a full order book that starts out waiting for a
 * snapshot, and the list of active parent orders. Every market message updates the book. Each
 * trade it carries, whether as trade entries in a package or as a standalone trade message, is
 * added to the trade volume of every registered order. Orders join through addOrder when accepted
 * and leave through removeOrder on deactivation. The book's best quote drives passive child
 * pricing.
 */
package lansaren.ember.algorithm.pack.pvol;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.md.AlgoInstrumentData;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.TradeMessageInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.ObjectList;

import java.util.ArrayList;
import java.util.List;

public class PVOLInstrumentData extends AlgoInstrumentData {
    private final List<PVOLOrder> activeOrders = new ArrayList<PVOLOrder>();
    private final FullOrderBook orderBook = new FullOrderBook(getSymbol(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);

    private static QuoteSide toQuoteSide(Side side) {
        return side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK;
    }

    public PVOLInstrumentData(CharSequence symbol, InstrumentType instrumentType) {
        super(symbol, instrumentType);
        orderBook.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
    }

    /**
     * Also points the order back at this data, which the order needs for its minimum size and for
     * child quantity rounding.
     */
    void addOrder(PVOLOrder order) {
        activeOrders.add(order);
        order.setInstrumentData(this);
    }

    boolean removeOrder(PVOLOrder order) {
        return activeOrders.remove(order);
    }

    /**
     * Returns Decimal64Utils.NULL when that side of the book is empty; the caller tests isPositive
     * before using the price.
     */
    @Decimal
    public long getBestPrice(Side side) {
        final OrderBookQuote quote = orderBook.getBestQuote(PVOLInstrumentData.toQuoteSide(side));
        return quote != null ? quote.getPrice() : Decimal64Utils.NULL;
    }

    /**
     * Consume market messages: update the order book and pass trade volumes to algo orders
     */
    @Override
    public void onMarketMessage(InstrumentMessage message) {
        if (message instanceof MarketMessageInfo) {
            // Apply Level2 updates to the order book
            orderBook.update((MarketMessageInfo) message);

            if (message instanceof PackageHeaderInfo) {
                PackageHeaderInfo p = (PackageHeaderInfo) message;
                if (p.hasEntries()) {
                    ObjectList<BaseEntryInfo> entries = p.getEntries();
                    for (int i = 0; i < entries.size(); i++) {
                        BaseEntryInfo entry = entries.get(i);
                        if (entry instanceof TradeEntryInfo) {
                            processTrade(message.getTimeStampMs(), ((TradeEntryInfo) entry).getSize());
                        }
                    }
                }
            } else if (message instanceof TradeMessageInfo) {
                processTrade(message.getTimeStampMs(), Decimal64Utils.fromDouble(((TradeMessageInfo) message).getSize()));
            }
        }
    }

    /**
     * Adds the volume to every active order; orders whose monitoring has not started ignore it.
     */
    private void processTrade(@Timestamp long timestamp, long volume) {
        for (int i = 0, cnt = activeOrders.size(); i < cnt; i++) {
            activeOrders.get(i).addTradeVolume(timestamp, volume);
        }
    }
}
