// Stand-in for the execution server's algorithm API: an algorithm's instrument data by symbol, fed with market messages.
package lansaren.ember.service.algorithm.md;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/** Instrument data is made on first use of a symbol; a market message goes to its symbol's data, if any. */
public class MarketDataProcessor<I extends InstrumentData> {
    private final Map<String, I> instruments = new LinkedHashMap<>();
    private final InstrumentDataFactory<I> factory;

    public MarketDataProcessor(InstrumentDataFactory<I> factory) {
        this.factory = factory;
    }

    public I get(CharSequence symbol) {
        return instruments.get(symbol.toString());
    }

    public I getOrCreate(CharSequence symbol, InstrumentType instrumentType) {
        return instruments.computeIfAbsent(symbol.toString(), s -> factory.create(s, instrumentType));
    }

    /** Calls the visitor for each instrument, in creation order, while it returns true. */
    public <C> void iterate(BiPredicate<I, C> visitor, C cookie) {
        for (I instrument : instruments.values())
            if (!visitor.test(instrument, cookie))
                return;
    }

    public void onMarketMessage(InstrumentMessage message) {
        I instrument = message.hasSymbol() ? get(message.getSymbol()) : null;
        if (instrument != null)
            instrument.onMarketMessage(message);
    }
}
