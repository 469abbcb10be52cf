/*
 * Holds the custom parameters of one algorithm order, filled from the custom attributes of an
 * order entry request. Unset values use sentinels: Long.MIN_VALUE for times and durations,
 * Decimal64 NaN for decimals, and 0.0 for interval variance. parseAttribute routes each attribute
 * by key and passes unknown keys to the base class. validateReplacementAttributes checks a replace
 * request's attributes against the current values without changing any field. copyFrom and reset
 * must touch the same fields as the initializers, so instances can be reused.
 */
package lansaren.ember.algorithm.pack.pvol;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.parser.TimestampParser;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.algorithm.pack.CustomFIXTags;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;
import lansaren.ember.service.algorithm.util.OrderAttributesParser;
import lansaren.util.collections.generated.ObjectList;

public class PVOLOrderParameters extends AlgoOrderParameters {
    @Duration
    private long duration = Long.MIN_VALUE;
    @Timestamp
    private long startTime = Long.MIN_VALUE;
    @Timestamp
    private long stopTime = Long.MIN_VALUE;
    @Decimal
    private long percent = Decimal64Utils.NaN;
    @Decimal
    private long participationVolume = Decimal64Utils.NaN;
    /**
     * Unlike the other fields, it has no separate unset sentinel, so an omitted variance looks the
     * same as an explicit 0.
     */
    private double intervalVariance = 0.0;
    @Duration
    private long priceTimeout = Long.MIN_VALUE;
    /**
     * A single instance is made here and changed in place by parseAttribute, copyFrom and reset,
     * so a reference from getEligibleExchanges stays the same object after reset.
     */
    private EligibleLPsInfo eligibleLPs = new EligibleLPsInfo();

    @Duration
    public long getDuration() {
        return duration;
    }

    public void setDuration(@Duration long duration) {
        this.duration = duration;
    }

    @Timestamp
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(@Timestamp long startTime) {
        this.startTime = startTime;
    }

    @Timestamp
    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(@Timestamp long stopTime) {
        this.stopTime = stopTime;
    }

    @Decimal
    public long getPercent() {
        return percent;
    }

    public void setPercent(@Decimal long percent) {
        this.percent = percent;
    }

    @Decimal
    public long getParticipationVolume() {
        return participationVolume;
    }

    public void setParticipationVolume(@Decimal long participationVolume) {
        this.participationVolume = participationVolume;
    }

    public double getIntervalVariance() {
        return intervalVariance;
    }

    public void setIntervalVariance(double intervalVariance) {
        this.intervalVariance = intervalVariance;
    }

    @Duration
    public long getPriceTimeout() {
        return priceTimeout;
    }

    public void setPriceTimeout(@Duration long priceTimeout) {
        this.priceTimeout = priceTimeout;
    }

    /**
     * Returns the live mutable field under a different name, so changes through it affect this
     * order's parameters.
     */
    public EligibleLPsInfo getEligibleExchanges() {
        return eligibleLPs;
    }

    @Override
    protected void parseAttribute(CustomAttribute attribute, OrderEntryRequest request) {
        switch (attribute.getKey()) {
            case CustomFIXTags.DURATION_KEY:
                this.duration = OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue());
                break;
            case CustomFIXTags.START_TIME_KEY:
                this.startTime = TimestampParser.parseTimestamp(attribute.getValue());
                break;
            case CustomFIXTags.STOP_TIME_KEY:
                this.stopTime = TimestampParser.parseTimestamp(attribute.getValue());
                break;
            case CustomFIXTags.PERCENT_KEY:
                this.percent = Decimal64Utils.parse(attribute.getValue());
                break;
            case CustomFIXTags.PARTICIPATION_VOLUME_KEY:
                this.participationVolume = Decimal64Utils.parse(attribute.getValue());
                break;
            case CustomFIXTags.INTERVAL_VARIANCE_KEY:
                this.intervalVariance = Double.parseDouble(attribute.getValue().toString());
                break;
            case CustomFIXTags.PRICE_TIMEOUT_KEY:
                this.priceTimeout = OrderAttributesParser.parseDuration(CustomFIXTags.PRICE_TIMEOUT_KEY, attribute.getValue());
                break;
            // This key is matched as a literal number, and the raw attribute value is handed to
            // eligibleLPs as is.
            case 7002:
                this.eligibleLPs.setEligibleLPs(attribute.getValue());
                break;
            default:
                super.parseAttribute(attribute, request);
                break;
        }
    }

    /**
     * Returns the first error message, or null when every attribute passes; keys not listed are
     * ignored. Duration, start time, stop time, percent and price timeout must equal the stored
     * values. Participation volume and interval variance may differ, but are range-checked.
     * Nothing is stored here, so the caller must parse the accepted values separately.
     */
    public String validateReplacementAttributes(ObjectList<CustomAttribute> attributes) {
        for (int i = 0, size = attributes.size(); i < size; i++) {
            CustomAttribute attribute = attributes.get(i);

            switch (attribute.getKey()) {
                case CustomFIXTags.DURATION_KEY:
                    // The check compares parsed values, so a differently formatted text that
                    // parses to the same duration is still accepted.
                    if (duration != OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue())) {
                        return "Order duration cannot be modified";
                    }
                    break;
                case CustomFIXTags.START_TIME_KEY:
                    if (startTime != TimestampParser.parseTimestamp(attribute.getValue())) {
                        return "Order start time cannot be modified";
                    }
                    break;
                case CustomFIXTags.STOP_TIME_KEY:
                    if (stopTime != TimestampParser.parseTimestamp(attribute.getValue())) {
                        return "Order stop time cannot be modified";
                    }
                    break;
                case CustomFIXTags.PERCENT_KEY:
                    if (Decimal64Utils.isNotEqual(percent, Decimal64Utils.parse(attribute.getValue()))) {
                        return "Order time interval percent cannot be modified";
                    }
                    break;
                case CustomFIXTags.PARTICIPATION_VOLUME_KEY:
                    // Zero and negative values are rejected: "0" fails and "0.5" passes.
                    if (!Decimal64Utils.isPositive(Decimal64Utils.parse(attribute.getValue()))) {
                        return "Participation volume percent must be greater than zero";
                    }
                    break;
                case CustomFIXTags.INTERVAL_VARIANCE_KEY:
                    double variance = Double.parseDouble(attribute.getValue().toString());
                    // Both bounds are inclusive: 0 and 50 pass, while -0.1 and 50.1 fail.
                    if (variance < 0.0 || variance > 50.0) {
                        return "Interval variance must be a number between 0 and 50%";
                    }
                    break;
                case CustomFIXTags.PRICE_TIMEOUT_KEY:
                    if (priceTimeout != OrderAttributesParser.parseDuration(CustomFIXTags.PRICE_TIMEOUT_KEY, attribute.getValue())) {
                        return "Order price timeout cannot be modified";
                    }
                    break;
                default:
                    // do nothing
            }

        }
        return null;
    }

    @Override
    public void copyFrom(AlgoOrderParameters o) {
        super.copyFrom(o);

        PVOLOrderParameters other = (PVOLOrderParameters) o;
        this.duration = other.duration;
        this.startTime = other.startTime;
        this.stopTime = other.stopTime;
        this.percent = other.percent;
        this.participationVolume = other.participationVolume;
        this.intervalVariance = other.intervalVariance;
        this.priceTimeout = other.priceTimeout;
        this.eligibleLPs.copyFrom(other.eligibleLPs);
    }

    @Override
    public void reset() {
        super.reset();

        this.duration = Long.MIN_VALUE;
        this.startTime = Long.MIN_VALUE;
        this.stopTime = Long.MIN_VALUE;
        this.percent = Decimal64Utils.NaN;
        this.participationVolume = Decimal64Utils.NaN;
        this.intervalVariance = 0.0;
        this.priceTimeout = Long.MIN_VALUE;
        this.eligibleLPs.clear();
    }
}
