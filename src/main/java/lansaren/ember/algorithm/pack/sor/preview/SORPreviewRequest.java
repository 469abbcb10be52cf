/*
 * Mutable parameter holder that preview unpacks field by field. quantity and limitPrice hold
 * Decimal64 values, and a NaN limitPrice makes the preview treat the order as a market order.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import com.epam.deltix.dfp.Decimal;

import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.algorithm.util.EligibleLPsInfo;

/** Represents parameters of SOR Preview request */
public class SORPreviewRequest {
    public Side side;
    @Decimal
    public long quantity;
    public String symbol;
    @Decimal
    public long limitPrice;
    public TimeInForce timeInForce;
    public EligibleLPsInfo eligibleLPs;
    public String account;
    public boolean reportIndividualExecutions;
}
