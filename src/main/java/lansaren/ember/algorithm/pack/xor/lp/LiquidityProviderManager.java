/*
 * Keeps one LiquidityProviderInfo per configured exchange and finds them by alphanumeric exchange
 * id. Session status events update the matching provider and add a new one for an unknown source
 * id. initializeSymbols fills each provider's per-symbol ticker data, either from the central
 * security master (when enabled and the provider is not local) or from local securities metadata,
 * taking taker fees from the provider's fee schedule where one exists.
 */
package lansaren.ember.algorithm.pack.xor.lp;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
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

public class LiquidityProviderManager {

    private final Log logger;
    private final List<LiquidityProviderInfo>   liquidityProviders;

    public LiquidityProviderManager(Log logger, @Nonnull List<ExchangeInfo> exchangeInfos) {
        if (exchangeInfos == null) {
            throw new IllegalArgumentException("Missing exchange constraints");
        }
        // More than 64 configured exchanges are rejected here; providers added later by
        // getOrCreateLPByExchangeId are not counted against this limit.
        if (exchangeInfos.size() > 64) {
            throw new IllegalArgumentException("Too many exchanges (max=64)");
        }

        this.logger = logger;
        // The spare capacity leaves room for providers added later from session events.
        this.liquidityProviders = new ArrayList<>(exchangeInfos.size() + 16);
        for (ExchangeInfo exchangeInfo : exchangeInfos) {
            this.liquidityProviders.add(new LiquidityProviderInfo(exchangeInfo, logger));
        }
    }

    @Decimal
    public long getTickSize(CharSequence symbol, @Alphanumeric long exchangeId) {
        LiquidityProviderInfo lp = getLPByExchangeId(exchangeId);

        // An unknown exchange yields a zero tick size rather than null.
        return lp != null ? lp.getTickSize(symbol) : Decimal64Utils.ZERO;
    }

    @Nullable
    public LiquidityProviderInfo   getLPByExchangeId(@Alphanumeric long exchangeId) {
        // Linear scan; the first provider with an equal id wins.
        for (LiquidityProviderInfo lpInfo : liquidityProviders) {
            if (lpInfo.getExchangeId() == exchangeId) {
                return lpInfo;
            }
        }
        return null;
    }

    private LiquidityProviderInfo getOrCreateLPByExchangeId(long exchangeId) {
        LiquidityProviderInfo lpInfo = getLPByExchangeId(exchangeId);
        if (lpInfo == null) {
            // A provider created here gets a name decoded from the id and no order type
            // definitions, so isOrderSupported reports true and isSupportForExecution reports
            // false for it.
            lpInfo = new LiquidityProviderInfo(new ExchangeInfo(AlphanumericCodec.decode(exchangeId)), logger);
            liquidityProviders.add(lpInfo);
        }
        return lpInfo;
    }

    public void onSessionStatusEvent(SessionStatusEvent event) {
        // The event's source id serves as the exchange id.
        getOrCreateLPByExchangeId(event.getSourceId())
                .updateStatus(event.getStatus());
    }

    public void initializeSymbols(InstrumentMetadataProvider securityMasterService, SecurityMetadataProvider securityMetadata, ExchangeFeesProvider feesProvider, List<String> symbols, boolean useCentralSecurityMaster) {
        // obtain info on securities from SecurityMaster
        long enterTime = System.currentTimeMillis();
        logger.info("Retrieving Security metadata...");
        for (LiquidityProviderInfo lpInfo : liquidityProviders) {
            // With no fees provider, a null schedule is passed on for every provider.
            FeeScheduleLookup feeSchedule = feesProvider != null ? feesProvider.getFeeSchedule(lpInfo.getExchangeId()) : null;
            initializeSecurityMetadata(securityMasterService, securityMetadata, feeSchedule, lpInfo, symbols, useCentralSecurityMaster);
        }
        // Elapsed time is in whole seconds by integer division, so 1999 ms logs 1.
        logger.info("Loaded Security metadata in %s sec").with((System.currentTimeMillis() - enterTime) / 1000);
    }

    private void initializeSecurityMetadata(InstrumentMetadataProvider securityMasterService,
                                            SecurityMetadataProvider securityMetadata,
                                            FeeScheduleLookup feeSchedule,
                                            LiquidityProviderInfo lpInfo,
                                            List<String> symbols, boolean useCentralSecurityMaster) {

        Collection<GenericInstrument> instruments = null;

        // The central lookup runs only when enabled and the provider is not local; otherwise
        // instruments stays null and the local path runs.
        if (useCentralSecurityMaster && !lpInfo.isLocal()) {
            String[] symbolsWithSlash = LPUtils.convertFromDeprecatedSymbology(symbols, logger);
            // The vendor id, when set, is the venue name for the central lookup; otherwise the
            // exchange name is used.
            String venueName = lpInfo.getLansarenVendorId() != null ? lpInfo.getLansarenVendorId() : lpInfo.getExchangeName();
            instruments = securityMasterService.getInstruments(venueName, symbolsWithSlash);
        }

        // A non-null but empty result skips the local fallback, so that provider gets no ticker
        // data.
        if (instruments != null) {
            for (GenericInstrument instrument : instruments) {
                CharSequence symbol = instrument.getSymbol();
                // Central symbols use the slash form; when local metadata does not know one, the
                // slash is removed, e.g. "BTC/USD" becomes "BTCUSD". The assert checks the result
                // only when assertions are enabled.
                if (securityMetadata.get(symbol) == null) {
                    // If SecurityMaster returned an instrument not in list of tradeable securities,
                    // try to bypass new symbology check
                    symbol = LPUtils.convertToDeprecatedSymbology(symbol);
                    assert securityMetadata.get(symbol) != null;
                }

                TickerLPInfo ticker = lpInfo.getOrCreateTickerLPInfo(symbol);
                // Only CryptoCurrency instruments update the ticker; others are skipped.
                if (instrument instanceof CryptoCurrency) {
                    CryptoCurrency cryptoCurrency = (CryptoCurrency) instrument;
                    ticker.setMinOrderSize(cryptoCurrency.getMinOrderSize());
                    ticker.setOrderSizePrecision(cryptoCurrency.getOrderSizePrecision());
                    ticker.setOrderPricePrecision(cryptoCurrency.getOrderPricePrecision());

                    // The schedule's taker fee wins; a NULL decimal from it, or no schedule at
                    // all, falls back to the instrument's taker commission.
                    long takerFee = Decimal64Utils.NULL;
                    if (feeSchedule != null) {
                        takerFee = feeSchedule.getTakerFee(symbol);
                    }
                    if (Decimal64Utils.isNull(takerFee)) {
                        takerFee = cryptoCurrency.getTakerCommission();
                    }

                    ticker.setTakerCommission(takerFee);

                    // Tick size is set only when the instrument has one, converted from double to
                    // decimal.
                    if (cryptoCurrency.hasTick()) {
                        ticker.setTickSize(Decimal64Utils.fromDouble(cryptoCurrency.getTick()));
                    }
                    logger.info("Loaded metadata for %s from Central Securities Master for exchange %s").with(symbol).with(lpInfo.getExchangeName());
                }
            }
        } else {
            initializeSecurityMetadataFromLocalSMD(securityMetadata, feeSchedule, lpInfo, symbols);
        }
    }

    private void initializeSecurityMetadataFromLocalSMD(SecurityMetadataProvider securityMetadata,
                                                        FeeScheduleLookup feeSchedule,
                                                        LiquidityProviderInfo lpInfo,
                                                        List<String> symbols) {
        for (String symbol : symbols) {
            // An exchange-specific entry takes priority over the generic entry for the symbol;
            // symbols with neither are skipped without a log.
            InstrumentUpdate localInstrument = getPerExchangeInstrument(securityMetadata, symbol, lpInfo.getExchangeName());
            boolean exchangeSpecificInstrumentFound = false;
            if (localInstrument == null) {
                localInstrument = securityMetadata.getSMD(symbol);
            }
            else {
                exchangeSpecificInstrumentFound = true;
            }
            if (localInstrument != null) {
                lpInfo.getOrCreateTickerLPInfo(symbol).initializeFromSMD(localInstrument, feeSchedule);
                if (exchangeSpecificInstrumentFound) {
                    logger.info("Added metadata for %s %s from local securities metadata").with(symbol).with(lpInfo.getExchangeName());
                }
                else {
                    logger.info("Added metadata for %s from local securities metadata").with(symbol);
                }
            }
        }
    }

    private InstrumentUpdate getPerExchangeInstrument(SecurityMetadataProvider securityMetadata, String symbol,
                                                      CharSequence exchange) {
        // Tries the "symbol#exchange" key first, then "symbol.exchange"; null when neither exists.
        InstrumentInfo info = securityMetadata.get(symbol + "#" + exchange);
        if (info == null) {
            info = securityMetadata.get(symbol + "." + exchange);
        }
        return info != null ? info.getInstrument() : null;
    }

}
