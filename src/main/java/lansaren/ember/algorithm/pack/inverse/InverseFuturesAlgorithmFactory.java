/*
 * Collects configuration through setters and builds an InverseFuturesAlgorithm from it in create.
 * The configuration covers instrument mappings, an order destination, margin settings, a balances
 * stream and a market stream or topic. create checks the required strings first. InstrumentInfo
 * pairs each synthetic symbol with the exchange symbol that orders and market data are rewritten
 * to.
 */
package lansaren.ember.algorithm.pack.inverse;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.AlgorithmContext;

import java.util.List;

public class InverseFuturesAlgorithmFactory extends AbstractAlgorithmFactory {
    @Required
    private List<InstrumentInfo> instruments;

    @Required
    private String destination;

    /**
     * Used as is when no setter call overrides it: 100 for initial margin and 20 for the maximum
     * margin ratio.
     */
    @Optional
    private double initialMargin = 100;

    @Optional
    private double maxMarginRatio = 20;

    @Required
    private String balancesStream;

    @Optional
    private String marketStream;

    @Optional
    private String marketTopic;

    public void setInstruments(List<InstrumentInfo> instruments) {
        this.instruments = instruments;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setInitialMargin(double initialMargin) {
        this.initialMargin = initialMargin;
    }

    public void setMaxMarginRatio(double maxMarginRatio) {
        this.maxMarginRatio = maxMarginRatio;
    }

    public void setBalancesStream(String balancesStream) {
        this.balancesStream = balancesStream;
    }

    public void setMarketStream(String marketStream) {
        this.marketStream = marketStream;
    }

    public void setMarketTopic(String marketTopic) {
        this.marketTopic = marketTopic;
    }

    /**
     * create checks only destination, balances stream and market source; the instruments list is
     * passed through as set, including null.
     */
    @Override
    public InverseFuturesAlgorithm create(AlgorithmContext context) {
        if (destination == null || destination.length() == 0)
            throw new IllegalArgumentException("Destination is not specified");
        if (balancesStream == null || balancesStream.length() == 0)
            throw new IllegalArgumentException("Balances stream is not specified");
        // Only one of stream or topic is needed. Unlike the checks above, an empty string passes
        // here, since only null is rejected.
        if (marketStream == null && marketTopic == null) // stream or topic must be specified
            throw new IllegalArgumentException("Market stream is not specified");

        return new InverseFuturesAlgorithm(context, instruments, destination, initialMargin, maxMarginRatio, balancesStream,
                marketStream, marketTopic);
    }

    /**
     * One synthetic-to-exchange symbol mapping, which can be built empty and filled by setters or
     * given both symbols at once.
     */
    public static class InstrumentInfo {
        @Required
        private String syntheticSymbol; // for example, EURUSD
        @Required
        private String exchangeSymbol; // for example, BTC/USD_BITMEX

        public InstrumentInfo() {
        }

        public InstrumentInfo(String syntheticSymbol, String exchangeSymbol) {
            this.syntheticSymbol = syntheticSymbol;
            this.exchangeSymbol = exchangeSymbol;
        }

        public String getSyntheticSymbol() {
            return syntheticSymbol;
        }

        public void setSyntheticSymbol(String syntheticSymbol) {
            this.syntheticSymbol = syntheticSymbol;
        }

        public String getExchangeSymbol() {
            return exchangeSymbol;
        }

        public void setExchangeSymbol(String exchangeSymbol) {
            this.exchangeSymbol = exchangeSymbol;
        }
    }
}
