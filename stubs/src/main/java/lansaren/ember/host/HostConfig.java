// Stand-in for the execution server's configuration: fee schedules, the central security master and currency rates.
package lansaren.ember.host;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.databind.JsonNode;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.ember.service.price.api.CurrencyConversionService;
import lansaren.ember.service.price.api.CurrencyRate;
import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.securitymaster.messages.CryptoCurrency;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Read from the runner's config.json (decimals as strings); sections that are absent give empty services. */
final class HostConfig {
    private HostConfig() {
    }

    /** "fees": {"EXA": {"taker": "0.001", "maker": "0.0005"}}: each exchange's fee rates, the same for all its symbols. */
    static ExchangeFeesProvider fees(JsonNode config) {
        Map<Long, FeeScheduleLookup> schedules = new HashMap<>();
        config.path("fees").fields().forEachRemaining(exchange -> {
            long taker = decimal(exchange.getValue(), "taker");
            long maker = decimal(exchange.getValue(), "maker");
            schedules.put(AlphanumericCodec.encode(exchange.getKey()), new FeeScheduleLookup() {
                @Override
                public long getTakerFee(CharSequence symbol) {
                    return taker;
                }

                @Override
                public long getMakerFee(CharSequence symbol) {
                    return maker;
                }
            });
        });
        return schedules::get;
    }

    /**
     * "venues": {"EXA": {"BTCUSD": {"minOrderSize": "0.01", "orderSizePrecision": "0.001", "tick": "0.5",
     * "takerCommission": "0.001"}}}: the master's crypto currencies at each venue (size precision is the quantity
     * step, commission a fraction of the price); a venue not listed is unknown to the master.
     */
    static InstrumentMetadataProvider venues(JsonNode config) {
        JsonNode venues = config.path("venues");
        return (venue, symbols) -> {
            if (!venues.has(venue))
                return null;
            List<GenericInstrument> instruments = new ArrayList<>();
            venues.get(venue).fields().forEachRemaining(entry -> {
                if (symbols.length > 0 && !List.of(symbols).contains(entry.getKey()))
                    return;
                JsonNode node = entry.getValue();
                CryptoCurrency instrument = new CryptoCurrency();
                instrument.setSymbol(entry.getKey());
                instrument.setMinOrderSize(decimal(node, "minOrderSize"));
                instrument.setOrderSizePrecision(decimal(node, "orderSizePrecision"));
                instrument.setTakerCommission(decimal(node, "takerCommission"));
                if (node.has("tick"))
                    instrument.setTick(node.get("tick").asDouble());
                instruments.add(instrument);
            });
            return instruments;
        };
    }

    /** "rates": {"EUR": "1.1"}: the value of one unit of each currency in the main currency. */
    static CurrencyConversionService rates(JsonNode config) {
        Map<Long, CurrencyRate> rates = new HashMap<>();
        config.path("rates").fields().forEachRemaining(rate ->
                rates.put(AlphanumericCodec.encode(rate.getKey()), new CurrencyRate(Decimal64Utils.parse(rate.getValue().asText()))));
        return rates::get;
    }

    /** NULL when absent. */
    @Decimal
    private static long decimal(JsonNode node, String key) {
        return node.has(key) ? Decimal64Utils.parse(node.get(key).asText()) : Decimal64Utils.NULL;
    }
}
