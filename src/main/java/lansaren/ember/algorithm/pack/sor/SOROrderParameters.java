/*
 * Turns the order's custom attributes into an eligible LP list, an aggressive-only flag and a
 * post-only flag, and passes every other key to the base parser; copyFrom and reset keep these
 * three in step with the base fields.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;

public class SOROrderParameters extends AlgoOrderParameters {

    private final EligibleLPsInfo eligibleLPs = new EligibleLPsInfo();

    private boolean          aggressiveOrdersOnly = false;

    private boolean postOnlyOrders = false;

    @Override
    protected void parseAttribute(CustomAttribute attribute, OrderEntryRequest request) {
        // The raw value of key 7002 is handed to EligibleLPsInfo to parse. Only the exact value
        // "Y" sets aggressive-only to true. A key 18 value longer than one character fails its
        // test and falls through to the base parser.
        if (attribute.getKey() == 7002)
            eligibleLPs.setEligibleLPs(attribute.getValue());
        else if (attribute.getKey() == 7003) // #define CUSTOM_AGGRESSIVE_ORDERS_ONLY 7003
            aggressiveOrdersOnly = CharSequenceUtil.equals("Y", attribute.getValue());
        else if (attribute.getKey() == 18 && attribute.getValue().length() == 1) // FIX {ExecInst(18): 6}
            postOnlyOrders = '6' == attribute.getValue().charAt(0);
        else
            super.parseAttribute(attribute, request);
    }

    boolean hasEligibleLPs() {
        return !eligibleLPs.isEmpty();
    }

    EligibleLPsInfo getEligibleLPs() {
        return eligibleLPs;
    }

    boolean isAggressiveOrdersOnly() {
        return aggressiveOrdersOnly;
    }

    public boolean isPostOnlyOrders() {
        return postOnlyOrders;
    }

    @Override
    public void copyFrom(AlgoOrderParameters o) {
        super.copyFrom(o);
        // The cast throws ClassCastException if o is another parameters type, and the LP info is
        // copied into this object's own final instance.
        SOROrderParameters other = (SOROrderParameters) o;

        eligibleLPs.copyFrom(other.eligibleLPs);
        aggressiveOrdersOnly = other.aggressiveOrdersOnly;
        postOnlyOrders = other.postOnlyOrders;
    }

    @Override
    public void reset() {
        super.reset();
        eligibleLPs.clear();
        aggressiveOrdersOnly = false;
        postOnlyOrders = false;
    }
}
