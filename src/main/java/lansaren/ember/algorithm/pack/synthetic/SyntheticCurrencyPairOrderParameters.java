/*
 * Order parameters that read two extra custom attribute tags on top of AlgoOrderParameters: 7001
 * for a child order destination and 7002 for a list of eligible exchanges. Any other tag goes to
 * the base class. reset and copyFrom handle these two fields together with the base class state.
 */
package lansaren.ember.algorithm.pack.synthetic;

import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;

public class SyntheticCurrencyPairOrderParameters extends AlgoOrderParameters {

    private static final int CHILD_ORDER_DESTINATION = 7001;
    static final int ELIGIBLE_EXCHANGES = 7002;

    private final StringBuilder childOrderDestination = new StringBuilder();
    private final EligibleLPsInfo eligibleExchanges = new EligibleLPsInfo();

    /**
     * True whenever any destination text was given; an empty value reads as no router.
     */
    public boolean hasSmartOrderRouter() {
        return childOrderDestination.length() > 0;
    }

    public CharSequence getChildOrderDestination() {
        return childOrderDestination;
    }

    public EligibleLPsInfo getEligibleExchanges() {
        return eligibleExchanges;
    }

    public boolean hasExchangeList(){
        return !eligibleExchanges.isEmpty();
    }

    @Override
    protected void parseAttribute(final CustomAttribute attribute, final OrderEntryRequest request) {
        switch (attribute.getKey()) {
            case CHILD_ORDER_DESTINATION:
                // The buffer is cleared first, so a repeated tag replaces the earlier value
                // instead of adding to it.
                childOrderDestination.setLength(0);
                childOrderDestination.append(attribute.getValue());
                break;
            case ELIGIBLE_EXCHANGES:
                eligibleExchanges.setEligibleLPs(attribute.getValue());
                break;
            default:
                super.parseAttribute(attribute, request);
        }
    }

    @Override
    public void reset() {
        super.reset();
        childOrderDestination.setLength(0);
        eligibleExchanges.clear();
    }

    @Override
    public void copyFrom(AlgoOrderParameters o) {
        super.copyFrom(o);
        // The argument must be a SyntheticCurrencyPairOrderParameters; any other type throws
        // ClassCastException after the base class has already copied its part.
        SyntheticCurrencyPairOrderParameters other = (SyntheticCurrencyPairOrderParameters) o;
        this.childOrderDestination.setLength(0);
        this.childOrderDestination.append(other.childOrderDestination);
        this.eligibleExchanges.copyFrom(other.eligibleExchanges);
    }
}
