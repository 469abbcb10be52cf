/*
 * A level-two full order book for one symbol that waits for a snapshot before use. It clears an
 * exchange's entries on disconnect, does not rewrite quote ids that already exist, and logs
 * through the given logger. getBestPrice reads the top bid for BUY and the top ask otherwise, and
 * returns Decimal64Utils.NULL when that side is empty.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.gflog.Log;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.L2QuoteIdMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;

public class NOROrderBook extends FullOrderBook {

    public NOROrderBook(CharSequence symbol, Log logger) {
        super(symbol, OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT, null, DataModelType.LEVEL_TWO);

        setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
        setL2QuoteIdMode(L2QuoteIdMode.NO_REWRITE_IF_EXIST);
        setLogger(new LogProcessorAdapter(logger));
    }

    @Decimal
    public long getBestPrice(Side side) {
        OrderBookQuote quote = (side == Side.BUY ? getBestBidQuote() : getBestAskQuote());
        return quote == null ? Decimal64Utils.NULL : quote.getPrice();
    }

}
