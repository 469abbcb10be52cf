package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.md.PerExchangeAlgoInstrumentData;
import lansaren.timebase.api.messages.universal.TradeEntry;

import rtmath.finanalysis.indicators.base.Queue;

/**
 * Keeps additional per exchange state
 *
 */
public class SORPerExchangeAlgoInstrumentData extends PerExchangeAlgoInstrumentData {

    // Time window of the passive trade queues
    private static final long               TRADE_COLLECTION_PERIOD = 5_000L;
    /**
     * One queue per passive side, each limited to the TRADE_COLLECTION_PERIOD window. Sizes are
     * stored as doubles.
     */
    private final Queue                     buyTradesQueue = new Queue(TRADE_COLLECTION_PERIOD);
    private final Queue                     sellTradesQueue = new Queue(TRADE_COLLECTION_PERIOD);

    public SORPerExchangeAlgoInstrumentData(@Alphanumeric long exchangeId) {
        super(exchangeId);
    }


    /**
     * Called on each trade from exchange
     */
    void onTradeMessage(TradeEntry trade, boolean buyPassiveFill, long timestamp) {
        // buyPassiveFill false means the seller rested, so the size goes to the sell queue.
        if (!buyPassiveFill)
            // This means seller is passive - i.e., aggressor is buyer
            sellTradesQueue.put(Decimal64Utils.toDouble(trade.getSize()), timestamp);
        else
            buyTradesQueue.put(Decimal64Utils.toDouble(trade.getSize()), timestamp);
    }

    /**
     * @return true if there are any passive fills on side
     */
    boolean hasPassiveTrades(Side side) {
        long count = side == Side.BUY  ? buyTradesQueue.count() : sellTradesQueue.count();
        return count != 0;
    }

    @Decimal
    long getPassiveTradesSize(Side side) {
        // The sum is rounded to a whole number and floored at zero. For example, 2.6 becomes 3 and
        // -0.4 becomes 0, so fractional sizes are lost.
        return Decimal64Utils.fromDouble(Math.max(0, Math.round(side == Side.BUY  ? buyTradesQueue.sum() : sellTradesQueue.sum())));
    }

    void setOrderSizePrecisionFromInt(int orderSizePrecision) {
        // fromFixedPoint(1, p) gives 10^-p. For example, precision 3 gives a step of 0.001.
        setOrderSizePrecision(Decimal64Utils.fromFixedPoint(1, orderSizePrecision));
    }
}
