/*
 * Holds the iceberg settings for one order, read from custom order attributes: duration, quantity
 * variance, a child interval range and eligible LPs. Each setting has an unset default:
 * Long.MIN_VALUE for duration, -1 for the intervals and 0 for variance, and IcebergAlgorithm tests
 * for these values. validateReplacementAttributes checks a replace's attributes without changing
 * any field. copyFrom and reset must cover the same fields as the initializers.
 */
package lansaren.ember.algorithm.pack.iceberg;

import lansaren.anvil.util.annotation.Duration;
import lansaren.ember.algorithm.pack.CustomFIXTags;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;
import lansaren.ember.service.algorithm.util.OrderAttributesParser;
import lansaren.util.collections.generated.ObjectList;

class IcebergOrderParameters extends AlgoOrderParameters {
    @Duration
    private long duration = Long.MIN_VALUE;
    /**
     * Percent of the display quantity; 0 turns off size variation, and values outside 0–100 are
     * rejected by the algorithm.
     */
    private double quantityVariance = 0;
    @Duration
    private long minInterval = -1;
    @Duration
    private long maxInterval = -1;
    /**
     * Forwarded on every child as attribute 7002 when not empty.
     */
    private EligibleLPsInfo eligibleLPs = new EligibleLPsInfo();

    @Duration
    public long getDuration() {
        return duration;
    }

    public double getQuantityVariance() {
        return quantityVariance;
    }

    @Duration
    public long getMinInterval() {
        return minInterval;
    }

    @Duration
    public long getMaxInterval() {
        return maxInterval;
    }

    public EligibleLPsInfo getEligibleExchanges() {
        return eligibleLPs;
    }

    @Override
    protected void parseAttribute(CustomAttribute attribute, OrderEntryRequest request) {
        switch (attribute.getKey()) {
            case CustomFIXTags.DURATION_KEY: // order duration
                duration = OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue());
                break;
            case CustomFIXTags.QUANTITY_VARIANCE_KEY: // quantity variance, percent
                quantityVariance = Double.parseDouble(attribute.getValue().toString());
                break;
            case CustomFIXTags.MIN_TIME_INTERVAL_KEY: // minimum child order interval
                minInterval = OrderAttributesParser.parseDuration(CustomFIXTags.MIN_TIME_INTERVAL_KEY, attribute.getValue());
                break;
            case CustomFIXTags.MAX_TIME_INTERVAL_KEY: // maximum child order interval
                maxInterval = OrderAttributesParser.parseDuration(CustomFIXTags.MAX_TIME_INTERVAL_KEY, attribute.getValue());
                break;
            case 7002: // eligible LPs
                eligibleLPs.setEligibleLPs(attribute.getValue());
                break;
            default:
                super.parseAttribute(attribute, request);
        }
    }

    @SuppressWarnings("UnnecessaryUnboxing")
    public String validateReplacementAttributes(ObjectList<CustomAttribute> attributes) {
        // These locals start from the fields, so a request carrying just one interval is checked
        // against the order's other one.
        long minInterval = this.minInterval;
        long maxInterval = this.maxInterval;

        for (int i = 0, size = attributes.size(); i < size; i++) {
            CustomAttribute attribute = attributes.get(i);
            switch (attribute.getKey()) {
                case CustomFIXTags.DURATION_KEY:
                    // The duration may be resent only with its current value; any other value
                    // rejects the replace.
                    if (duration != OrderAttributesParser.parseDuration(CustomFIXTags.DURATION_KEY, attribute.getValue()))
                        return "Order duration cannot be modified";
                    break;
                case CustomFIXTags.QUANTITY_VARIANCE_KEY:
                    double quantityVariance = Double.parseDouble(attribute.getValue().toString());
                    if (quantityVariance < 0 || quantityVariance > 100)
                        return "Quantity variance must be a number between 0 and 100%";
                    break;
                case CustomFIXTags.MIN_TIME_INTERVAL_KEY:
                    minInterval = OrderAttributesParser.parseDuration(CustomFIXTags.MIN_TIME_INTERVAL_KEY, attribute.getValue());
                    break;
                case CustomFIXTags.MAX_TIME_INTERVAL_KEY:
                    maxInterval = OrderAttributesParser.parseDuration(CustomFIXTags.MAX_TIME_INTERVAL_KEY, attribute.getValue());
                    break;
            }
        }

        // The same ordering rule as for new orders, applied to the merged values; an unset side
        // skips it.
        if (maxInterval >= 0 && minInterval >= 0 && maxInterval < minInterval) {
            return "Maximum interval parameter cannot be less than minimum interval";
        }

        return null;
    }

    @Override
    public void copyFrom(AlgoOrderParameters other) {
        super.copyFrom(other);

        IcebergOrderParameters params = (IcebergOrderParameters) other;
        this.duration = params.duration;
        this.minInterval = params.minInterval;
        this.maxInterval = params.maxInterval;
        this.quantityVariance = params.quantityVariance;
        eligibleLPs.copyFrom(params.eligibleLPs);
    }

    @Override
    public void reset() {
        super.reset();

        duration = Long.MIN_VALUE;
        minInterval = -1;
        maxInterval = -1;
        quantityVariance = 0;
        eligibleLPs.clear();
    }
}
