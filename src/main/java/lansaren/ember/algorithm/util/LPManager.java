/*
 * Holds one LPInfo per exchange and fills in their per-symbol parameters from security metadata.
 * The provider list starts from the given exchange infos and grows when a session event arrives
 * for an unknown exchange id; lookups scan it linearly. initializeSymbols walks each provider,
 * picks its fee schedule and loads instruments from one of two sources. Non-local providers use a
 * central security master when that is enabled. Otherwise local metadata is used, looked up per
 * exchange first and then by plain symbol.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.gflog.Log;
import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.securitymaster.messages.CryptoCurrency;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * With this class you can check commissions, min order qty, order precision
 * and some other parameters for each LP/symbol.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue", "UnnecessaryReturnStatement", "unchecked", "RedundantSuppression", "FieldCanBeLocal", "SameParameterValue"})
public class LPManager {
    private final Log logger;
    private final List<LPInfo> liquidityProviders;

    public LPManager(Log logger, @Nonnull final List<ExchangeInfo> exchangeInfos) {
        this.logger = logger;
        // The extra capacity leaves room for providers added later by session events.
        this.liquidityProviders = new ArrayList<>(exchangeInfos.size() + 16);

        for (ExchangeInfo exchangeInfo : exchangeInfos)
            liquidityProviders.add(new LPInfo(exchangeInfo, logger));
    }

    // Builds a new list on each call, so changing it does not affect the providers held here.
    public List<ExchangeInfo> getExchangeInfos() {
        List<ExchangeInfo> result = new ArrayList<>(liquidityProviders.size());
        for (LPInfo lpInfo : liquidityProviders)
            result.add(lpInfo.getExchangeInfo());
        return result;
    }

    // An unknown exchange yields zero; a known exchange with an unknown symbol gets a new ticker
    // entry and its default tick size.
    @Decimal
    public long getTickSize(CharSequence symbol, @Alphanumeric long exchangeId) {
        LPInfo lp = getLPByExchangeId(exchangeId);
        return lp != null ? lp.getTickSize(symbol) : Decimal64Utils.ZERO;
    }

    @Nullable
    public LPInfo getLPByExchangeId(@Alphanumeric long exchangeId) {
        // The scan stops at the first provider with a matching id.
        for (LPInfo lpInfo : liquidityProviders) {
            if (lpInfo.getExchangeId() == exchangeId)
                return lpInfo;
        }
        return null;
    }

    // Creates a provider from the id alone, so its name and other fields are whatever
    // ExchangeInfo(long) sets.
    private LPInfo getOrCreateLPByExchangeId(long exchangeId) {
        LPInfo lpInfo = getLPByExchangeId(exchangeId);
        if (lpInfo == null) {
            lpInfo = new LPInfo(new ExchangeInfo(exchangeId), logger);
            liquidityProviders.add(lpInfo);
        }

        return lpInfo;
    }

    public void onSessionStatusEvent(SessionStatusEvent event) {
        getOrCreateLPByExchangeId(event.getSourceId()).updateStatus(event.getStatus());
    }

    public void initializeSymbols(InstrumentMetadataProvider securityMasterService, SecurityMetadataProvider securityMetadata, ExchangeFeesProvider feesProvider, List<String> symbols, boolean useCentralSecurityMaster) {
        long enterTime = System.currentTimeMillis();

        logger.info("Retrieving Security metadata...");
        for (LPInfo lpInfo : liquidityProviders) {
            FeeScheduleLookup feeSchedule = (feesProvider != null) ? feesProvider.getFeeSchedule(lpInfo.getExchangeId()) : null;
            initializeSecurityMetadata(securityMasterService, securityMetadata, feeSchedule, lpInfo, symbols, useCentralSecurityMaster);
        }
        // Elapsed time is in whole seconds by integer division, so 1999 ms logs as 1.
        logger.info("Loaded Security metadata in %s sec").with((System.currentTimeMillis() - enterTime) / 1000);
    }

    private void initializeSecurityMetadata(InstrumentMetadataProvider securityMasterService, SecurityMetadataProvider securityMetadata, FeeScheduleLookup feeSchedule, LPInfo lpInfo, List<String> symbols, boolean useCentralSecurityMaster) {
        Collection<GenericInstrument> instruments = null;
        // Local providers, or a disabled central master, leave instruments null and take the local
        // path below.
        if (useCentralSecurityMaster && !lpInfo.isLocal()) {
            String[] symbolsWithSlash = LPUtils.convertFromDeprecatedSymbology(symbols, logger);

            // The vendor id names the venue when present, otherwise the exchange name does.
            String venueName = lpInfo.getLansarenVendorId() != null ? lpInfo.getLansarenVendorId() : lpInfo.getExchangeName();
            instruments = securityMasterService.getInstruments(venueName, symbolsWithSlash);
        }

        // A null result falls back to local metadata, but an empty collection loads nothing and
        // does not fall back.
        if (instruments != null) {
            for (GenericInstrument instrument : instruments) {
                CharSequence symbol = instrument.getSymbol();
                // Central symbols use a slash; if that form is unknown locally, the slash is
                // removed, e.g. EUR/USD becomes EURUSD, so ticker keys match local metadata.
                if (securityMetadata.get(symbol) == null) {
                    symbol = LPUtils.convertToDeprecatedSymbology(symbol);
                    assert (securityMetadata.get(symbol) != null);
                }

                // A ticker entry is created for each returned instrument before its type is
                // checked.
                TickerLPInfo ticker = lpInfo.getOrCreateTickerLPInfo(symbol);

                // Instruments that are not CryptoCurrency are skipped entirely.
                if (instrument instanceof CryptoCurrency) {
                    CryptoCurrency cryptoCurrency = (CryptoCurrency) instrument;

                    ticker.setMinOrderSize(cryptoCurrency.getMinOrderSize());
                    ticker.setOrderSizePrecision(cryptoCurrency.getOrderSizePrecision());
                    ticker.setOrderPricePrecision(cryptoCurrency.getOrderPricePrecision());

                    // The fee schedule's taker fee wins; if there is no schedule, or it returns
                    // NULL for the symbol, the instrument's own taker commission is used.
                    long takerFee = Decimal64Utils.NULL;
                    if (feeSchedule != null) {
                        takerFee = feeSchedule.getTakerFee(symbol);
                    }
                    if (Decimal64Utils.isNull(takerFee)) {
                        takerFee = cryptoCurrency.getTakerCommission();
                    }
                    ticker.setTakerCommission(takerFee);

                    // Tick size is set only when the instrument has one; otherwise the ticker
                    // keeps its current value.
                    if (cryptoCurrency.hasTick()) {
                        ticker.setTickSize(Decimal64Utils.fromDouble(cryptoCurrency.getTick()));
                    }

                    logger.info("Loaded metadata for %s from Central Securities Master for exchange %s")
                            .with(symbol)
                            .with(lpInfo.getExchangeName());
                }
            }
        } else {
            initializeSecurityMetadataFromLocalSMD(securityMetadata, feeSchedule, lpInfo, symbols);
        }
    }

    private void initializeSecurityMetadataFromLocalSMD(SecurityMetadataProvider securityMetadata, FeeScheduleLookup feeSchedule, LPInfo lpInfo, List<String> symbols) {
        for (String symbol : symbols) {
            // Example: symbol EURUSD on exchange EX tries EURUSD#EX, then EURUSD.EX, and if
            // neither exists the plain EURUSD entry.
            InstrumentUpdate localInstrument = getPerExchangeInstrument(securityMetadata, symbol, lpInfo.getExchangeName());

            boolean exchangeSpecificInstrumentFound = false;
            if (localInstrument == null) {
                // default instrument
                localInstrument = securityMetadata.getSMD(symbol);

            } else {
                exchangeSpecificInstrumentFound = true;
            }

            // A symbol with neither per-exchange nor default metadata gets no ticker entry at all.
            if (localInstrument != null) {
                // instrument found
                lpInfo.getOrCreateTickerLPInfo(symbol).initializeFromSMD(localInstrument, feeSchedule);

                if (exchangeSpecificInstrumentFound) {
                    logger.info("Added metadata for %s %s from local securities metadata")
                            .with(symbol)
                            .with(lpInfo.getExchangeName());
                } else {
                    logger.info("Added metadata for %s from local securities metadata")
                            .with(symbol);
                }
            }
        }
    }

    private InstrumentUpdate getPerExchangeInstrument(SecurityMetadataProvider securityMetadata, String symbol, CharSequence exchange) {

        // String concatenation uses the exchange's toString to build the key.
        InstrumentInfo info = securityMetadata.get(symbol + "#" + exchange);
        if (info == null) {
            info = securityMetadata.get(symbol + "." + exchange);
        }

        return info != null ? info.getInstrument() : null;
    }

}
