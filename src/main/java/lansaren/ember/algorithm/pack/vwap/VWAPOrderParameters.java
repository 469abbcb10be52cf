/*
 * Holds the VWAP-specific attributes of an order, parsed from custom order attributes, and
 * supports copying, resetting and validating them. VWAPOrder reads the schedule fields to size and
 * time clips, fixedQuantity and the eligible LPs to choose prices, and intervalVariance to
 * randomize clip times. validateReplacementAttributes rejects a replace that changes duration,
 * start time, stop time or percent, or that sets a variance outside 0 to 50.
 */
package lansaren.ember.algorithm.pack.vwap;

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

class VWAPOrderParameters extends AlgoOrderParameters {

    @Timestamp
    private long startTime;

    @Timestamp
    private long stopTime;

    /**
     * Long.MIN_VALUE marks an unset duration, the same value that reset uses.
     */
    @Duration
    private long duration = Long.MIN_VALUE;

    /**
     * Percent of the duration taken by one clip, so 5 splits the duration into 20 clips.
     */
    @Decimal
    private long percent;

    /**
     * Exchange filter for VWAPOrder's lean-price lookup.
     */
    private EligibleLPsInfo eligibleLPs = new EligibleLPsInfo();

    @Decimal
    private long fixedQuantity = Decimal64Utils.ZERO;

    /**
     * Percent by which each clip interval may vary randomly either way.
     */
    private double intervalVariance = 0;

    private double quantityVariance = 0;

    public VWAPOrderParameters() {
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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPercent() {
        return percent;
    }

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
        // Unrecognized keys fall through to the base class, so shared attributes are still parsed.
        switch (attribute.getKey()) {
            case CustomFIXTags.DURATION_KEY:
                duration = OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue());
                break;
            case CustomFIXTags.FIXED_QUANTITY_KEY:
                // Zero, the default, turns off lean-price taking in VWAPOrder.computeBasePrice.
                fixedQuantity = Decimal64Utils.parse(attribute.getValue());
                break;
            case CustomFIXTags.START_TIME_KEY:
                startTime = TimestampParser.parseTimestamp(attribute.getValue());
                break;
            case CustomFIXTags.STOP_TIME_KEY:
                stopTime = TimestampParser.parseTimestamp(attribute.getValue());
                break;
            case CustomFIXTags.PERCENT_KEY:
                percent = Decimal64Utils.parse(attribute.getValue());
                break;
            case CustomFIXTags.INTERVAL_VARIANCE_KEY:
                intervalVariance = Double.parseDouble(attribute.getValue().toString());
                break;
            case CustomFIXTags.QUANTITY_VARIANCE_KEY:
                quantityVariance = Double.parseDouble(attribute.getValue().toString());
                break;
            // Fills the exchange list used by VWAPInstrumentData.getBestLevel.
            case 7002:
                eligibleLPs.setEligibleLPs(attribute.getValue());
                break;
            default:
                super.parseAttribute(attribute, request);
        }
    }

    public String validateReplacementAttributes(ObjectList<CustomAttribute> attributes) {
        // Returns the first violation message, or null when all attributes pass.
        for (int i = 0, size = attributes.size(); i < size; i++) {
            final CustomAttribute attribute = attributes.get(i);
            switch (attribute.getKey()) {
                case CustomFIXTags.DURATION_KEY:
                    // Schedule fields may be resent unchanged, and a value equal to the current
                    // one is accepted.
                    if (duration != OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue()))
                        return "Order duration cannot be modified";
                    break;
                case CustomFIXTags.START_TIME_KEY:
                    if (startTime != TimestampParser.parseTimestamp(attribute.getValue()))
                        return "Order start time cannot be modified";
                    break;
                case CustomFIXTags.STOP_TIME_KEY:
                    if (stopTime != TimestampParser.parseTimestamp(attribute.getValue()))
                        return "Order stop time cannot be modified";
                    break;
                case CustomFIXTags.PERCENT_KEY:
                    if (Decimal64Utils.isNotEqual(percent, Decimal64Utils.parse(attribute.getValue())))
                        return "Order percent cannot be modified";
                    break;
                case CustomFIXTags.INTERVAL_VARIANCE_KEY:
                    // Variances may change on replace but must stay between 0 and 50 inclusive. A
                    // non-numeric value throws NumberFormatException rather than returning a
                    // message.
                    final double intervalVariance = Double.parseDouble(attribute.getValue().toString());
                    if (intervalVariance < 0 || intervalVariance > 50)
                        return "Interval variance must be a number between 0 and 50%";
                    break;
                case CustomFIXTags.QUANTITY_VARIANCE_KEY:
                    final double quantityVariance = Double.parseDouble(attribute.getValue().toString());
                    if (quantityVariance < 0 || quantityVariance > 50)
                        return "Quantity variance must be a number between 0 and 50%";
                    break;
            }
        }

        return null;
    }

    @Override
    public void copyFrom(AlgoOrderParameters o) {
        super.copyFrom(o);
        // The cast requires the source to be a VWAPOrderParameters.
        final VWAPOrderParameters other = (VWAPOrderParameters) o;
        startTime = other.startTime;
        stopTime = other.stopTime;
        duration = other.duration;
        percent = other.percent;
        fixedQuantity = other.fixedQuantity;
        // The eligible LPs are copied into this object's own instance rather than sharing the
        // other's.
        eligibleLPs.copyFrom(other.eligibleLPs);
        intervalVariance = other.intervalVariance;
        quantityVariance = other.quantityVariance;
    }

    @Override
    public void reset() {
        super.reset();
        startTime = Long.MIN_VALUE;
        stopTime = Long.MIN_VALUE;
        duration = Long.MIN_VALUE;
        // A NaN percent makes VWAPOrder.computeClipQuantities reject the order if no percent
        // attribute is supplied afterwards.
        percent = Decimal64Utils.NaN;
        fixedQuantity = Decimal64Utils.ZERO;
        eligibleLPs.clear();
        intervalVariance = 0;
        quantityVariance = 0;
    }
}
