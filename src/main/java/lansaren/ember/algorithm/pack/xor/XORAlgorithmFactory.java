package lansaren.ember.algorithm.pack.xor;

import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.DMA;
import lansaren.ember.algorithm.util.ExchangeInfo;

import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the optional settings and builds one XORAlgorithm per create() call. Each call passes
 * the current field values into a new XORSettings, so a setter called later only affects
 * algorithms created after it.
 */
@DMA
public class XORAlgorithmFactory extends AbstractAlgorithmFactory {

    /**
     * Approximate number of orders per symbol expected by the system.
     * It is used to initially size Order Book data structures.
     */
    @Optional
    private int approxNumberOfOrdersPerSymbol = 256;

    /**
     * Interval at which snapshots of the order book are generated
     */
    @Optional
    private Duration bookSnapshotInterval = Duration.ofSeconds(15);

    /**
     * Passed to XORSettings unchanged. No range check is made on this value here.
     */
    @Optional
    private int maxSnapshotDepth = 10;

    /**
     * Maximum amount of time since submission after which the order expires.
     */
    @Optional
    private Duration orderExpirationTimeout = Duration.ofDays(30);

    /**
     * Offset (in tics) below for sell orders, or above for buy orders, the Best Bid or Offer
     * used to execute market orders.
     */
    @Optional
    private int marketOrderPriceOffset = 0;

    /**
     * Algorithm validates consistency of feed with its matching engine, and fails if it is inconsistent.
     */
    @Optional
    private boolean validateFeed = false;

    /**
     * Topic of the feed data.
     */
    @Optional
    private String feedTopicKey = null;

    /**
     * Stream key of the feed data.
     */
    @Optional
    private String feedStreamKey = null;

    /**
     * Address (format udp://address:port) of multi-destination cast group for subscription to the data feed.
     */
    @Optional
    private String feedMultiDestinationCastAddress = null;

    /**
     * Optional feed throttle rates per exchange specification. Is also used for throttle settings of the quoter
     */
    @Optional
    private List<ExchangeInfo> exchangeConstraints = new ArrayList<>();

    /**
     * Market closing time. 16:59:59 EST by default.
     */
    @Optional
    private String marketClosingTime = "16:59:59";

    /**
     * Time zone in which marketClosingTime is interpreted.
     */
    @Optional
    private ZoneId timeZone = ZoneId.of("America/New_York");

    /**
     * Null by default and passed as is, so the algorithm receives a null schedule unless one is
     * set.
     */
    @Optional
    private XORSettings.Schedule schedule = null;

    /**
     * Maximum number of rejected child orders within rejection timeout to attempt trading on same aggressor side
     */
    @Optional
    private int maxRejections = 3;

    /**
     * Topic prefix for offloading balance report to external topic.
     * If this is not set balance report is sent to internal outgoing report queue.
     * The actual topic for symbol is <balancesStream>/<symbol>
     */
    @Optional
    private String balancesStream = null;

    /**
     * Allows algorithm to fill orders owned by the same session. Defaults to false,
     * which means orders owned by the same session are ignored during matching.
     *
     * Please note that it does not however prevent trading between different sessions
     * owned by the same user.
     */
    @Optional
    private boolean allowSelfTrading = false;

    /**
     * Send custom execution reports (TradeCaptureReport) for fills to separate stream.
     */
    @Optional
    private String tradesStream = null;


    /**
     * Cache sizes are set on the base class before any create() call, so getCacheSettings()
     * returns these values unless its own setters are called afterwards.
     */
    public XORAlgorithmFactory() {
        setOrderCacheCapacity(4096);
        setMaxInactiveOrdersCacheSize(4096);
        setInitialActiveOrdersCacheSize(4096);
        setInitialClientsCapacity(16);
    }

    public void setApproxNumberOfOrdersPerSymbol(int approxNumberOfOrdersPerSymbol) {
        this.approxNumberOfOrdersPerSymbol = approxNumberOfOrdersPerSymbol;
    }

    public void setBookSnapshotInterval(Duration bookSnapshotInterval) {
        this.bookSnapshotInterval = bookSnapshotInterval;
    }

    public void setMaxSnapshotDepth(int maxSnapshotDepth) {
        this.maxSnapshotDepth = maxSnapshotDepth;
    }

    public void setOrderExpirationTimeout(Duration orderExpirationTimeout) {
        this.orderExpirationTimeout = orderExpirationTimeout;
    }

    public void setMarketOrderPriceOffset(int marketOrderPriceOffset) {
        this.marketOrderPriceOffset = marketOrderPriceOffset;
    }

    public void setFeedTopicKey(String feedTopicKey) {
        this.feedTopicKey = feedTopicKey;
    }

    public void setFeedStreamKey(String feedStreamKey) {
        this.feedStreamKey = feedStreamKey;
    }

    public void setValidateFeed(boolean validateFeed) {
        this.validateFeed = validateFeed;
    }

    public void setFeedMultiDestinationCastAddress(String feedMultiDestinationCastAddress) {
        this.feedMultiDestinationCastAddress = feedMultiDestinationCastAddress;
    }

    public void setExchangeConstraints(List<ExchangeInfo> exchangeConstraints) {
        this.exchangeConstraints = exchangeConstraints;
    }

    public void setMarketClosingTime(String marketClosingTime) {
        this.marketClosingTime = marketClosingTime;
    }

    public void setTimeZone(ZoneId timeZone) {
        // This check only runs with assertions enabled. Without them a null zone is stored and
        // reaches XORSettings.
        assert timeZone != null;

        this.timeZone = timeZone;
    }

    public void setSchedule(XORSettings.Schedule schedule) {
        this.schedule = schedule;
    }

    public void setMaxRejections(int maxRejections) {
        // Zero or negative values throw, so maxRejections always stays at 1 or above; the default
        // is 3.
        if (maxRejections < 1)
            throw new IllegalArgumentException("Maximum number of rejections must be greater than 0");
        this.maxRejections = maxRejections;
    }

    public void setBalancesStream(String balancesStream) {
        this.balancesStream = balancesStream;
    }

    public void setAllowSelfTrading(boolean allowSelfTrading) {
        this.allowSelfTrading = allowSelfTrading;
    }

    public void setTradesStream(String tradesStream) {
        this.tradesStream = tradesStream;
    }

    @Override
    public XORAlgorithm create(final AlgorithmContext context) {
        // Arguments are positional and several neighbours share a type (three Strings in a row,
        // two Durations). Swapping two of them still compiles, so keep this order aligned with the
        // XORSettings constructor.
        XORSettings settings = new XORSettings(
                approxNumberOfOrdersPerSymbol,
                bookSnapshotInterval,
                maxSnapshotDepth,
                orderExpirationTimeout,
                marketOrderPriceOffset,
                feedTopicKey,
                feedStreamKey,
                feedMultiDestinationCastAddress,
                validateFeed,
                exchangeConstraints,
                marketClosingTime,
                timeZone,
                schedule,
                maxRejections,
                balancesStream,
                allowSelfTrading,
                tradesStream
        );

        return new XORAlgorithm(context, getCacheSettings(), settings);
    }
}
