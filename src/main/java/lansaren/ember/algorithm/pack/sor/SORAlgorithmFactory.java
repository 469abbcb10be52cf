/*
 * Holds the optional settings for the SOR algorithm, filled in through setters, and builds one
 * SORAlgorithm per create call. create first rejects two retired modes with
 * IllegalArgumentException. It then encodes the default destination name into an alphanumeric long
 * and passes it to the algorithm constructor together with the other settings and the inherited
 * cache settings. Settings are read on each create call, so a setter change made later affects
 * only algorithms created after it. Fields left unset keep their Java defaults or the initial
 * values given here.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

import java.time.Duration;
import java.util.List;

public class SORAlgorithmFactory extends AbstractAlgorithmFactory {

    /**
     * Kept as text. create encodes it with AlphanumericCodec each time an algorithm is built.
     */
    @Optional
    private String defaultOrderDestination;

    @Optional
    private boolean smartOrderTransformation;

    /**
     * Handed to the algorithm as one unparsed string.
     */
    @Optional
    private String prioritizedExchanges;

    @Optional
    private List<SORExchangeInfo> exchangeConstraints;

    @Optional
    private String balancesStream;

    /**
     * Defaults to five minutes when it is not configured.
     */
    @Optional
    private Duration stateMarketDataTimeout = Duration.ofMinutes(5);

    /**
     * Defaults to true. create throws if it is false, so true is the only value that builds an
     * algorithm.
     */
    @Optional
    private boolean fallbackToMainInstrument = true;

    @Optional
    private boolean usePoundIInstrumentExchangeSeparator = false;

    @Optional
    private boolean copyChildEventIdentity;

    /**
     * Passed through as given, and stays null when it is not configured.
     */
    @Optional
    private List<Integer> customAttributeKeysToCopy;

    @Override
    public Algorithm create(AlgorithmContext context) {
        // Both checks run before anything is constructed. A disallowed setting therefore fails the
        // whole create call, and no algorithm is returned.
        if (!fallbackToMainInstrument)
            throw new IllegalArgumentException("\"Non fallback\" mode of SOR Algorithm is no longer supported (fallbackToMainInstrument");

        if (usePoundIInstrumentExchangeSeparator)
            throw new IllegalArgumentException("Security metadata entries that use # as a separator " +
                "between symbol and exchange are no longer supported (usePoundIInstrumentExchangeSeparator)");

        // The constructor argument after exchangeConstraints is the constant true, whatever the
        // configuration says.
        return new SORAlgorithm(context, getCacheSettings(),
                AlphanumericCodec.encode(defaultOrderDestination), smartOrderTransformation, prioritizedExchanges,
                exchangeConstraints, true, stateMarketDataTimeout,
                balancesStream, customAttributeKeysToCopy, copyChildEventIdentity);
    }

    public String getDefaultOrderDestination() {
        return defaultOrderDestination;
    }

    public void setDefaultOrderDestination(String defaultOrderDestination) {
        this.defaultOrderDestination = defaultOrderDestination;
    }

    public String getPrioritizedExchanges() {
        return prioritizedExchanges;
    }

    public void setPrioritizedExchanges(String prioritizedExchanges) {
        this.prioritizedExchanges = prioritizedExchanges;
    }

    public List<SORExchangeInfo> getExchangeConstraints() {
        return exchangeConstraints;
    }

    public void setExchangeConstraints(List<SORExchangeInfo> exchangeConstraints) {
        this.exchangeConstraints = exchangeConstraints;
    }

    public String getBalancesStream() {
        return balancesStream;
    }

    public void setBalancesStream(String balancesStream) {
        this.balancesStream = balancesStream;
    }

    public boolean isSmartOrderTransformation() {
        return smartOrderTransformation;
    }

    public void setSmartOrderTransformation(boolean smartOrderTransformation) {
        this.smartOrderTransformation = smartOrderTransformation;
    }

    public Duration getStateMarketDataTimeout() {
        return stateMarketDataTimeout;
    }

    public void setStateMarketDataTimeout(Duration stateMarketDataTimeout) {
        this.stateMarketDataTimeout = stateMarketDataTimeout;
    }

    public boolean isFallbackToMainInstrument() {
        return fallbackToMainInstrument;
    }

    public void setFallbackToMainInstrument(boolean fallbackToMainInstrument) {
        this.fallbackToMainInstrument = fallbackToMainInstrument;
    }

    public boolean isUsePoundIInstrumentExchangeSeparator() {
        return usePoundIInstrumentExchangeSeparator;
    }

    public void setUsePoundIInstrumentExchangeSeparator(boolean usePoundIInstrumentExchangeSeparator) {
        this.usePoundIInstrumentExchangeSeparator = usePoundIInstrumentExchangeSeparator;
    }

    public List<Integer> getCustomAttributeKeysToCopy() {
        return customAttributeKeysToCopy;
    }

    public void setCustomAttributeKeysToCopy(List<Integer> customAttributeKeysToCopy) {
        this.customAttributeKeysToCopy = customAttributeKeysToCopy;
    }

    public boolean isCopyChildEventIdentity() {
        return copyChildEventIdentity;
    }

    public void setCopyChildEventIdentity(boolean copyChildEventIdentity) {
        this.copyChildEventIdentity = copyChildEventIdentity;
    }
}
