/*
 * Holds a TWAP order's scheduling, sizing and venue settings, filled from custom order attributes.
 * parseAttribute stores each recognised key and passes any other key to the parent.
 * validateReplacementAttributes checks a replace request against the values held here. copyFrom
 * and reset move the whole set between orders and back to unset markers. The two variances are
 * percentages that TWAPOrder divides by 100.
 */
package lansaren.ember.algorithm.pack.twap;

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

class TWAPOrderParameters extends AlgoOrderParameters {
    @Timestamp
    private long startTime;
    @Timestamp
    private long stopTime;
    @Duration
    private long duration = Long.MIN_VALUE;
    @Decimal
    private long percent;
    private EligibleLPsInfo eligibleLPs = new EligibleLPsInfo();
    @Decimal
    private long fixedQuantity = Decimal64Utils.ZERO;
    /**
     * TWAPOrder applies either variance only when it is above zero, so zero means an exact
     * schedule and even sizing.
     */
    private double intervalVariance = 0;
    private double quantityVariance = 0;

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

    @Duration
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Decimal
    public long getPercent() {
        return percent;
    }

    @Decimal
    public long getFixedQuantity() {
        return fixedQuantity;
    }

    public EligibleLPsInfo getEligibleLPs() {
        return eligibleLPs;
    }

    public double getIntervalVariance() {
        return intervalVariance;
    }

    public double getQuantityVariance() {
        return quantityVariance;
    }

    @Override
    protected void parseAttribute(CustomAttribute attribute, OrderEntryRequest request) {
        // Values are stored without range checks here; the 0 to 50 percent variance bounds are
        // enforced only when a replace is validated.
        switch (attribute.getKey()) {
            case CustomFIXTags.DURATION_KEY:
                duration = OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue());
                break;
            case CustomFIXTags.PERCENT_KEY:
                percent = Decimal64Utils.parse(attribute.getValue());
                break;
            case CustomFIXTags.FIXED_QUANTITY_KEY:
                fixedQuantity = Decimal64Utils.parse(attribute.getValue());
                break;
            case CustomFIXTags.START_TIME_KEY:
                startTime = TimestampParser.parseTimestamp(attribute.getValue());
                break;
            case CustomFIXTags.STOP_TIME_KEY:
                stopTime = TimestampParser.parseTimestamp(attribute.getValue());
                break;
            case 7002:
                // Key 7002 sets the providers whose exchange ids filter TWAPOrder's lean price
                // level.
                eligibleLPs.setEligibleLPs(attribute.getValue());
                break;
            case CustomFIXTags.INTERVAL_VARIANCE_KEY:
                intervalVariance = Double.parseDouble(attribute.getValue().toString());
                break;
            case CustomFIXTags.QUANTITY_VARIANCE_KEY:
                quantityVariance = Double.parseDouble(attribute.getValue().toString());
                break;
            default:
                super.parseAttribute(attribute, request);
                break;
        }
    }

    public String validateReplacementAttributes(ObjectList<CustomAttribute> attributes) {
        // Returns the first problem as a message, or null when every attribute passes. Duration,
        // percent, start and stop may be resent only with their stored values, e.g. an unchanged
        // stop time passes. The variances may change within 0 to 50, and fixed quantity, eligible
        // providers and other keys are not checked.
        for (int i = 0, size = attributes.size(); i < size; i++) {
            CustomAttribute attribute = attributes.get(i);
            switch (attribute.getKey()) {
                case CustomFIXTags.DURATION_KEY:
                    if (duration != OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue()))
                        return "Order duration cannot be modified";
                    break;
                case CustomFIXTags.PERCENT_KEY:
                    if (Decimal64Utils.isNotEqual(percent, Decimal64Utils.parse(attribute.getValue())))
                        return "Order percent cannot be modified";
                    break;
                case CustomFIXTags.START_TIME_KEY:
                    if (startTime != TimestampParser.parseTimestamp(attribute.getValue()))
                        return "Order start time cannot be modified";
                    break;
                case CustomFIXTags.STOP_TIME_KEY:
                    if (stopTime != TimestampParser.parseTimestamp(attribute.getValue()))
                        return "Order stop time cannot be modified";
                    break;
                case CustomFIXTags.INTERVAL_VARIANCE_KEY:
                    double intervalVariance = Double.parseDouble(attribute.getValue().toString());
                    if (intervalVariance < 0.0 || intervalVariance > 50.0)
                        return "Interval variance must be a number between 0 and 50%";
                    break;
                case CustomFIXTags.QUANTITY_VARIANCE_KEY:
                    double quantityVariance = Double.parseDouble(attribute.getValue().toString());
                    if (quantityVariance < 0.0 || quantityVariance > 50.0)
                        return "Quantity variance must be a number between 0 and 50%";
                    break;
            }
        }
        return null;
    }

    @Override
    public void copyFrom(AlgoOrderParameters o) {
        super.copyFrom(o);

        // The cast requires a TWAPOrderParameters argument. The eligible providers are copied into
        // this object's own instance rather than shared.
        TWAPOrderParameters other = (TWAPOrderParameters) o;
        this.startTime = other.startTime;
        this.stopTime = other.stopTime;
        this.duration = other.duration;
        this.percent = other.percent;
        this.fixedQuantity = other.fixedQuantity;
        this.eligibleLPs.copyFrom(other.eligibleLPs);
        this.intervalVariance = other.intervalVariance;
        this.quantityVariance = other.quantityVariance;
    }

    @Override
    public void reset() {
        super.reset();

        // Unlike the field initialisers, reset marks times and duration with Long.MIN_VALUE and
        // percent with NaN, so an absent value differs from a parsed zero.
        startTime = Long.MIN_VALUE;
        stopTime = Long.MIN_VALUE;
        duration = Long.MIN_VALUE;
        percent = Decimal64Utils.NaN;
        fixedQuantity = Decimal64Utils.ZERO;
        eligibleLPs.clear();
        intervalVariance = 0;
        quantityVariance = 0;
    }
}
