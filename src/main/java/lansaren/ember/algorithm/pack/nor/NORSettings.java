/*
 * Configuration read by the NOR algorithm: market close and time zone, order expiration timeout,
 * exchange constraints, feed and stream names, and matching options. NOROrder uses
 * getOrderExpirationTimeout as the lifetime of orders that are neither DAY nor carry their own
 * GOOD_TILL_DATE expire time.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.ember.algorithm.util.ExchangeInfo;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

public interface NORSettings {
    LocalTime getMarketClosingTime();

    ZoneId getTimeZone();

    Duration getOrderExpirationTimeout();

    List<ExchangeInfo> getExchangeConstraints();

    String getFeedTopicKey();
    String getFeedStreamKey();
    boolean isOutputFeedEnabled();
    String getExternalFeedStream();

    Duration getBookSnapshotInterval();
    int getMaxSnapshotDepth();

    String getFeedMultiDestinationCastAddress();

    boolean isValidateFeed();

    /**
     * Returns the exchange information for one symbol, alongside the full list from
     * getExchangeConstraints.
     */
    ExchangeInfo getExchange(CharSequence symbol);

    boolean isAllowSelfTrading();

    boolean isInternalMatchPriority();
    
    String getDestination();

    String getRoutingRulesStream();

    String getTradesStream();

    String getOwnerStream();
}
