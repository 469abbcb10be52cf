/*
 * Turns configuration set through the setters into a CommissionAlgorithm. create first checks that
 * a destination is given and that the commission rate lies strictly between -1 and 1. It then
 * wraps every InstrumentInfo in a CommissionInstrument carrying that one shared rate and indexes
 * them by symbol. The resulting map, together with the destination, the optional stream and topic
 * and the two stop-order flags, is handed to the algorithm. All setters are expected to run before
 * create, since create reads the fields as they stand and iterates the instrument list directly.
 */
package lansaren.ember.algorithm.pack.commission;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.AlgorithmFactory;
import lansaren.util.collections.CharSeqToObjMap;

import java.util.List;

public final class CommissionAlgorithmFactory implements AlgorithmFactory {

    private List<InstrumentInfo> instruments;
    @Alphanumeric
    private long destination = Long.MIN_VALUE;
    @Decimal
    private long commissionRate;
    @Optional
    private String stream;
    @Optional
    private String topic;
    @Optional
    private boolean allowStopOrders;
    @Optional
    private boolean allowStopLimitOrders;


    public void setInstruments(List<InstrumentInfo> instruments) {
        this.instruments = instruments;
    }

    public void setDestination(long destination) {
        this.destination = destination;
    }

    public void setCommissionRate(long commissionRate) {
        this.commissionRate = commissionRate;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setAllowStopOrders(boolean allowStopOrders) {
        this.allowStopOrders = allowStopOrders;
    }

    public void setAllowStopLimitOrders(boolean allowStopLimitOrders) {
        this.allowStopLimitOrders = allowStopLimitOrders;
    }

    @Override
    public CommissionAlgorithm create(AlgorithmContext context) {
        // Fails fast, before any instrument is built, when the destination was left unset.
        AlphanumericCodec.verifyNotEmpty(destination, "destination is not specified");

        // The bound keeps both multipliers positive: rate 0.05 gives 1.05 and 0.95, while rate 1.0
        // would give a down multiplier of 0, and incoming prices would then be divided by zero.
        if (!Decimal64Utils.isLess(Decimal64Utils.abs(commissionRate), Decimal64Utils.ONE))
            throw new IllegalArgumentException("commissionRate is out of range (-1.0, 1.0): " + Decimal64Utils.toString(commissionRate));

        CharSeqToObjMap<CharSequence, CommissionInstrument> map = new CharSeqToObjMap<>();
        for (InstrumentInfo info : instruments) {
            CommissionInstrument current = new CommissionInstrument(
                    info.symbol,
                    info.pricePrecisionIncoming,
                    info.pricePrecisionOutgoing,
                    commissionRate);
            // A non-null result means the symbol is already mapped; a duplicate rejects the whole
            // configuration, and the error names both instruments.
            CommissionInstrument previous = map.putAndGet(current.getSymbol(), current, null);
            if (previous != null)
                throw new IllegalArgumentException("Instruments have the same symbol: " + current + " and " + previous);
        }

        return new CommissionAlgorithm(
                context,
                map,
                destination,
                stream,
                topic,
                allowStopOrders,
                allowStopLimitOrders);
    }


    /**
     * Configuration holder for one instrument; create reads its fields directly, so it has no
     * getters.
     */
    @SuppressWarnings("unused")
    public static class InstrumentInfo {
        private String symbol;
        @Decimal
        private long pricePrecisionIncoming;
        @Decimal
        private long pricePrecisionOutgoing;

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        public void setPricePrecisionIncoming(long pricePrecisionIncoming) {
            this.pricePrecisionIncoming = pricePrecisionIncoming;
        }

        public void setPricePrecisionOutgoing(long pricePrecisionOutgoing) {
            this.pricePrecisionOutgoing = pricePrecisionOutgoing;
        }
    }

}
