// Stand-in for the execution server's algorithm API: instrument data by symbol, with each exchange's rules for it.
package lansaren.ember.service.algorithm.md;

import lansaren.ember.algorithm.util.ExchangeInfo;
import lansaren.ember.message.smd.*;
import lansaren.ember.service.algorithm.ErrorThrottlerManager;
import lansaren.ember.service.algorithm.MarketSubscription;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.securitymaster.messages.CryptoCurrency;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Also takes security metadata (e.g. an InstrumentSnapshot's), as the instruments' updates. */
public class PerExchangeMarketDataProcessor<P extends PerExchangeAlgoInstrumentData, I extends AbstractInstrumentDataEx<P>>
        extends MarketDataProcessor<I> implements InstrumentUpdates {
    private final Map<Long, FeeScheduleLookup> localExchanges;

    /** The subscription, the capacity and the throttler change nothing in the stand-in. */
    public PerExchangeMarketDataProcessor(MarketSubscription subscription, int capacity, InstrumentDataFactory<I> factory,
                                          ErrorThrottlerManager errorThrottlerManager) {
        this(factory, new HashMap<>());
    }

    private PerExchangeMarketDataProcessor(InstrumentDataFactory<I> factory, Map<Long, FeeScheduleLookup> localExchanges) {
        super((symbol, instrumentType) -> {
            I instrument = factory.create(symbol, instrumentType);
            instrument.localExchanges = localExchanges;
            return instrument;
        });
        this.localExchanges = localExchanges;
    }

    /**
     * Per exchange: the central security master's instruments at the venue (the vendor id, else the exchange name)
     * among the symbols (a crypto currency makes an FX instrument); for a local exchange, or a venue the master does
     * not know, the instruments' security metadata, now and on each update. The exchange's fee schedule, if any,
     * gives the commissions.
     */
    public void initializeSymbols(List<? extends ExchangeInfo> exchanges, InstrumentMetadataProvider securityMaster,
                                  ExchangeFeesProvider feesProvider, List<String> symbols, boolean useCentralSecurityMaster) {
        for (ExchangeInfo exchange : exchanges) {
            long exchangeId = exchange.getExchangeId();
            FeeScheduleLookup fees = feesProvider != null ? feesProvider.getFeeSchedule(exchangeId) : null;
            String venue = exchange.getLansarenVendorId() != null ? exchange.getLansarenVendorId() : exchange.getExchangeName();
            Collection<GenericInstrument> instruments = useCentralSecurityMaster && !exchange.isLocal() && securityMaster != null
                    ? securityMaster.getInstruments(venue, symbols.toArray(new String[0])) : null;
            if (instruments == null) {
                localExchanges.put(exchangeId, fees);
                iterate((instrument, none) -> {
                    if (instrument.metadata != null)
                        instrument.getOrCreatePerExchangeInstrument(exchangeId).initialize(instrument.metadata, fees);
                    return true;
                }, null);
            } else {
                for (GenericInstrument instrument : instruments)
                    getOrCreate(instrument.getSymbol(), instrument instanceof CryptoCurrency ? InstrumentType.FX : InstrumentType.CUSTOM)
                            .getOrCreatePerExchangeInstrument(exchangeId).initialize(instrument, fees);
            }
        }
    }

    @Override
    public void onInstrumentUpdate(InstrumentUpdate update) {
        getOrCreate(update.getSymbol(), update.getInstrumentType()).onInstrumentUpdate(update);
    }
}
