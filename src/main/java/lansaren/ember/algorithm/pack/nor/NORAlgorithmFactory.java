/*
 * Holds the NOR algorithm's configuration and creates the algorithm. Each @Optional field starts
 * with a default and can be changed through its setter. The NORSettings getters expose these
 * fields, and create passes the factory itself to each new NORAlgorithm as its settings object,
 * together with the cache settings.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.algorithm.util.ExchangeInfo;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.DMA;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

@DMA
public class NORAlgorithmFactory extends AbstractAlgorithmFactory implements NORSettings {
    /**
     * Defaults to 16:59:59. Unlike setTimeZone, its setter has no null assertion.
     */
    @Optional private LocalTime marketClosingTime = LocalTime.parse("16:59:59");

    @Optional private ZoneId timeZone = ZoneId.of("America/New_York");

    /**
     * Defaults to 30 days.
     */
    @Optional private Duration orderExpirationTimeout = Duration.ofDays(30);

    /**
     * Feed settings are all off or null by default. The output feed counts as enabled only when a
     * topic key or a stream key is set.
     */
    @Optional private boolean validateFeed = false;
    @Optional private String feedTopicKey = null;
    @Optional private String feedStreamKey = null;
    @Optional private String externalFeedStream = null;
    @Optional private String feedMultiDestinationCastAddress = null;

    /**
     * By default, a book snapshot every 15 seconds at a depth of 10.
     */
    @Optional private Duration bookSnapshotInterval = Duration.ofSeconds(15);
    @Optional private int maxSnapshotDepth = 10;

    /**
     * Order matters here, because getExchange returns the first entry that supports a symbol.
     */
    @Optional private List<ExchangeInfo> exchangeConstraints = new ArrayList<>();
    @Optional private boolean allowSelfTrading = false;
    @Optional private boolean internalMatchPriority = false;

    @Optional private String destination = null;

    /**
     * These stream names are null unless configured.
     */
    @Optional private String routingRulesStream = null;
    @Optional private String tradesStream = null;
    @Optional private String ownerStream = null;

    public NORAlgorithmFactory() {
        // These cache sizes are set in the constructor, and any setter call comes after it, so
        // configured values replace these defaults.
        setOrderCacheCapacity(4096);
        setMaxInactiveOrdersCacheSize(4096);
        setInitialActiveOrdersCacheSize(4096);
        setInitialClientsCapacity(16);
    }

    @Override
    public Algorithm create(AlgorithmContext context) {
        // Each call builds a new NORAlgorithm that reads its settings through this factory
        // instance.
        return new NORAlgorithm(context, getCacheSettings(), this);

    }

    @Override
    public LocalTime getMarketClosingTime() {
        return marketClosingTime;
    }

    public void setMarketClosingTime(LocalTime marketClosingTime) {
        this.marketClosingTime = marketClosingTime;
    }

    @Override
    public ZoneId getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(ZoneId timeZone) {
        // Enforced only when assertions are enabled; otherwise a null is stored.
        assert timeZone != null;
        this.timeZone = timeZone;
    }

    @Override
    public Duration getOrderExpirationTimeout() {
        return orderExpirationTimeout;
    }

    public void setOrderExpirationTimeout(Duration orderExpirationTimeout) {
        this.orderExpirationTimeout = orderExpirationTimeout;
    }

    @Override
    public String getFeedTopicKey() {
        return feedTopicKey;
    }

    public void setFeedTopicKey(String feedTopicKey) {
        this.feedTopicKey = feedTopicKey;
    }

    @Override
    public String getFeedStreamKey() {
        return feedStreamKey;
    }

    public void setFeedStreamKey(String feedStreamKey) {
        this.feedStreamKey = feedStreamKey;
    }

    @Override
    public boolean isOutputFeedEnabled() {
        // Only the topic key or the stream key enables the output feed; the external stream and
        // the multicast address have no effect on this result.
        return feedTopicKey != null || feedStreamKey != null;
    }

    @Override
    public String getExternalFeedStream() {
        return externalFeedStream;
    }

    public void setExternalFeedStream(String externalFeedStream) {
        this.externalFeedStream = externalFeedStream;
    }

    @Override
    public boolean isValidateFeed() {
        return validateFeed;
    }

    public void setValidateFeed(boolean validateFeed) {
        this.validateFeed = validateFeed;
    }

    @Override
    public String getFeedMultiDestinationCastAddress() {
        return feedMultiDestinationCastAddress;
    }

    public void setFeedMultiDestinationCastAddress(String feedMultiDestinationCastAddress) {
        this.feedMultiDestinationCastAddress = feedMultiDestinationCastAddress;
    }

    @Override
    public Duration getBookSnapshotInterval() {
        return bookSnapshotInterval;
    }

    public void setBookSnapshotInterval(Duration bookSnapshotInterval) {
        this.bookSnapshotInterval = bookSnapshotInterval;
    }

    @Override
    public int getMaxSnapshotDepth() {
        return maxSnapshotDepth;
    }

    public void setMaxSnapshotDepth(int maxSnapshotDepth) {
        this.maxSnapshotDepth = maxSnapshotDepth;
    }

    @Override
    public List<ExchangeInfo> getExchangeConstraints() {
        // Returns the stored list itself, so changes made by a caller are seen by getExchange.
        return exchangeConstraints;
    }

    @Override
    public ExchangeInfo getExchange(CharSequence symbol) {
        // A linear scan. When entries overlap, the earliest one wins, and the result is null when
        // no entry supports the symbol.
        for (ExchangeInfo exchange : exchangeConstraints) {
            if (exchange.isSymbolSupported(symbol)) {
                return exchange;
            }
        }
        return null;
    }

    public void setExchangeConstraints(List<ExchangeInfo> exchangeConstraints) {
        // The list reference is replaced as given, so a null list makes getExchange throw
        // NullPointerException.
        this.exchangeConstraints = exchangeConstraints;
    }

    @Override
    public boolean isAllowSelfTrading() {
        return allowSelfTrading;
    }

    public void setAllowSelfTrading(boolean allowSelfTrading) {
        this.allowSelfTrading = allowSelfTrading;
    }

    @Override
    public boolean isInternalMatchPriority() {
        return internalMatchPriority;
    }

    public void setInternalMatchPriority(boolean internalMatchPriority) {
        this.internalMatchPriority = internalMatchPriority;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public String getRoutingRulesStream() {
        return routingRulesStream;
    }

    public void setRoutingRulesStream(String routingRulesStream) {
        this.routingRulesStream = routingRulesStream;
    }

    @Override
    public String getTradesStream() {
        return tradesStream;
    }

    public void setTradesStream(String tradesStream) {
        this.tradesStream = tradesStream;
    }

    @Override
    public String getOwnerStream() {
        return ownerStream;
    }

    public void setOwnerStream(String ownerStream) {
        this.ownerStream = ownerStream;
    }

}
