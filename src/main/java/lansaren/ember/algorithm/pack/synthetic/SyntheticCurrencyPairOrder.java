/*
 * Parent algo order for a synthetic currency pair that is traded through two legs, base and term.
 * It links to the instrument data of the synthetic pair and of each leg, and it holds the child
 * order, inverse flag, point adjustment and quantity limits for each leg, plus the executed totals
 * of earlier rounds. A leg's side is the parent side, reversed when that leg is inverse. The limit
 * price helpers derive one leg's limit from the parent limit and the other leg's price, then pass
 * it through getPriceByLimitPrice using that leg's book. clear resets the state so the object can
 * be reused, and onDeactivate removes the order from the synthetic instrument's list.
 */
package lansaren.ember.algorithm.pack.synthetic;

import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.AlgoOrder;
import lansaren.ember.service.algorithm.ChildOrder;

import static lansaren.dfp.Decimal64Utils.ONE;
import static lansaren.dfp.Decimal64Utils.add;
import static lansaren.dfp.Decimal64Utils.divide;
import static lansaren.dfp.Decimal64Utils.multiply;
import static lansaren.dfp.Decimal64Utils.subtract;
import static lansaren.ember.algorithm.pack.synthetic.SyntheticCurrencyPairAlgorithm.convert;
import static lansaren.ember.algorithm.pack.synthetic.SyntheticCurrencyPairAlgorithm.getPriceByLimitPrice;
import static lansaren.ember.algorithm.pack.synthetic.SyntheticCurrencyPairAlgorithm.opposite;

public class SyntheticCurrencyPairOrder extends AlgoOrder {

    /**
     * Created once and reused; clear resets it instead of replacing it.
     */
    private final SyntheticCurrencyPairOrderParameters parameters = new SyntheticCurrencyPairOrderParameters();
    /**
     * The instrument this order is attached to; onDeactivate detaches the order from it.
     */
    private CurrencyPairInstrumentData syntheticData;
    private CurrencyPairInstrumentData baseData;
    private CurrencyPairInstrumentData termData;
    private CharSequence baseCurrency;
    private CharSequence termCurrency;
    private CharSequence crossCurrency;
    /**
     * The two inverse flags choose both the leg side and which of the four price formulas is used.
     */
    private boolean baseInverse;
    private boolean termInverse;
    private ChildOrder<SyntheticCurrencyPairOrder> baseOrder;
    private ChildOrder<SyntheticCurrencyPairOrder> termOrder;
    @Decimal
    private long basePoints;
    @Decimal
    private long termPoints;
    @Decimal
    private long baseMinimumQuantity;
    @Decimal
    private long baseQuantityIncrement;
    @Decimal
    private long termMinimumQuantity;
    @Decimal
    private long termQuantityIncrement;
    /**
     * What the parent executed in the rounds before the current one (a GTC limit order starts a new round on its
     * remaining quantity each time both legs are final).
     */
    @Decimal
    private long previousRoundsQuantity;
    @Decimal
    private long previousRoundsValue;

    /**
     * The node id returned by CurrencyPairInstrumentData.attach, which detach needs to remove the
     * entry.
     */
    private int activeOrderListId;

    public SyntheticCurrencyPairOrderParameters getParameters() {
        return parameters;
    }

    public void setSyntheticData(CurrencyPairInstrumentData syntheticData) {
        this.syntheticData = syntheticData;
    }

    public CurrencyPairInstrumentData getSyntheticData() {
        return syntheticData;
    }

    public void setBaseData(CurrencyPairInstrumentData baseData) {
        this.baseData = baseData;
    }

    public CurrencyPairInstrumentData getBaseData() {
        return baseData;
    }

    public void setTermData(CurrencyPairInstrumentData termData) {
        this.termData = termData;
    }

    public CurrencyPairInstrumentData getTermData() {
        return termData;
    }

    public boolean isBaseInverse() {
        return baseInverse;
    }

    public void setBaseInverse(boolean baseInverse) {
        this.baseInverse = baseInverse;
    }

    public boolean isTermInverse() {
        return termInverse;
    }

    public void setTermInverse(final boolean termPairInverted) {
        this.termInverse = termPairInverted;
    }

    public ChildOrder<SyntheticCurrencyPairOrder> getBaseOrder() {
        return baseOrder;
    }

    public void setBaseOrder(final ChildOrder<SyntheticCurrencyPairOrder> baseOrder) {
        this.baseOrder = baseOrder;
    }

    public ChildOrder<SyntheticCurrencyPairOrder> getTermOrder() {
        return termOrder;
    }

    public void setTermOrder(final ChildOrder<SyntheticCurrencyPairOrder> termOrder) {
        this.termOrder = termOrder;
    }

    public Side getBaseSide() {
        // For example, a buy parent with an inverse base leg buys nothing on the base leg: it
        // places a sell there.
        return isBaseInverse() ? opposite(getSide()) : getSide();
    }

    public Side getTermSide() {
        return isTermInverse() ? opposite(getSide()) : getSide();
    }

    public void setBasePoints(@Decimal long basePoints) {
        this.basePoints = basePoints;
    }

    @Decimal
    public long getBasePoints() {
        return basePoints;
    }

    public void setTermPoints(@Decimal long termPoints) {
        this.termPoints = termPoints;
    }

    @Decimal
    public long getTermPoints() {
        return termPoints;
    }

    public CharSequence getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(final CharSequence baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public CharSequence getTermCurrency() {
        return termCurrency;
    }

    public void setTermCurrency(final CharSequence termCurrency) {
        this.termCurrency = termCurrency;
    }

    public CharSequence getCrossCurrency() {
        return crossCurrency;
    }

    public void setCrossCurrency(final CharSequence crossCurrency) {
        this.crossCurrency = crossCurrency;
    }

    public void setBaseMinimumQuantity(@Decimal long baseMinimumQuantity) {
        this.baseMinimumQuantity = baseMinimumQuantity;
    }

    @Decimal
    public long getBaseMinimumQuantity() {
        return baseMinimumQuantity;
    }

    public void setBaseQuantityIncrement(@Decimal long baseQuantityIncrement) {
        this.baseQuantityIncrement = baseQuantityIncrement;
    }

    @Decimal
    public long getBaseQuantityIncrement() {
        return baseQuantityIncrement;
    }

    public void setTermMinimumQuantity(@Decimal long termMinimumQuantity) {
        this.termMinimumQuantity = termMinimumQuantity;
    }

    @Decimal
    public long getTermMinimumQuantity() {
        return termMinimumQuantity;
    }

    public void setTermQuantityIncrement(@Decimal long termQuantityIncrement) {
        this.termQuantityIncrement = termQuantityIncrement;
    }

    @Decimal
    public long getTermQuantityIncrement() {
        return termQuantityIncrement;
    }

    public void startNextRound() {
        // Snapshots the parent's executed totals at this moment; later totals minus these give
        // what the new round has executed.
        previousRoundsQuantity = getTotalExecutedQuantity();
        previousRoundsValue = getTotalExecutedValue();
    }

    @Decimal
    public long getPreviousRoundsQuantity() {
        return previousRoundsQuantity;
    }

    @Decimal
    public long getPreviousRoundsValue() {
        return previousRoundsValue;
    }

    public void setActiveOrderListId(int activeOrderListId) {
        this.activeOrderListId = activeOrderListId;
    }

    public int getActiveOrderListId() {
        return activeOrderListId;
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        // The parent class handles deactivation first, then the order leaves the active list so it
        // gets no more market data callbacks.
        super.onDeactivate(finalEvent);

        // Null when the order was never attached to an instrument.
        if (syntheticData != null)
            syntheticData.detach(this);
    }

    @Override
    public void clear() {
        syntheticData = null;

        baseCurrency = null;
        termCurrency = null;
        crossCurrency = null;

        baseInverse = false;
        termInverse = false;

        baseOrder = null;
        termOrder = null;

        basePoints = Decimal64Utils.ZERO;
        termPoints = Decimal64Utils.ZERO;

        previousRoundsQuantity = Decimal64Utils.ZERO;
        previousRoundsValue = Decimal64Utils.ZERO;

        baseData = null;
        termData = null;

        parameters.reset();

        super.clear();
    }

    /**
     * Needs termData's counterpart, the working order, and the basePoints and termPoints set
     * beforehand; without a limit price (NaN) it returns NaN at once. With a limit of 1.5, neither
     * leg inverse, a base price of 1.2 and no points, the result is 1.5 / 1.2 = 1.25; with
     * termPoints 0.01 it becomes 1.24. Base inverse gives limit * base, term inverse gives base /
     * limit, and both inverse give 1 / (limit * base).
     */
    public long getRawTermOrderLimitPrice(final @Decimal long basePrice) {
        final long limitPrice = getWorkingOrder().getLimitPrice();
        if (Decimal64Utils.isNaN(limitPrice))
            return Decimal64Utils.NaN;

        final long baseAdjustedPrice = add(basePrice, getBasePoints());
        final long termRawAdjustedPrice = isBaseInverse() ?
            (
                isTermInverse() ?
                divide(ONE, multiply(limitPrice, baseAdjustedPrice)) :
                multiply(limitPrice, baseAdjustedPrice)
            ) :
            (
                isTermInverse() ?
                divide(baseAdjustedPrice, limitPrice) :
                divide(limitPrice, baseAdjustedPrice)
            );
        return subtract(termRawAdjustedPrice, getTermPoints());
    }

    /**
     * Needs termData set, otherwise the call throws NullPointerException; the raw price is passed
     * together with the term book and term side.
     */
    public @Decimal long getTermOrderLimitPrice(final @Decimal long basePrice) {
        return getPriceByLimitPrice(
            getTermData().getOrderBook(),
            convert(getTermSide()),
            getRawTermOrderLimitPrice(basePrice)
        );
    }

    /**
     * Mirrors the term formula with the legs swapped. With a limit of 1.5, neither leg inverse, a
     * term price of 1.25 and no points, the result is 1.5 / 1.25 = 1.2, the base price from the
     * term example. Base inverse gives term / limit, term inverse gives term * limit, and both
     * inverse give 1 / (limit * term).
     */
    public @Decimal long getRawBaseOrderLimitPrice(final @Decimal long termPrice) {
        final long limitPrice = getWorkingOrder().getLimitPrice();
        if (Decimal64Utils.isNaN(limitPrice))
            return Decimal64Utils.NaN;

        final long termAdjustedPrice = add(termPrice, getTermPoints());
        final long baseRawAdjustedPrice = isBaseInverse() ?
            (
                isTermInverse() ?
                divide(ONE, multiply(limitPrice, termAdjustedPrice)) :
                divide(termAdjustedPrice, limitPrice)
            ) :
            (
                isTermInverse() ?
                multiply(termAdjustedPrice, limitPrice) :
                divide(limitPrice, termAdjustedPrice)
            );
        return subtract(baseRawAdjustedPrice, getBasePoints());
    }

    /**
     * Needs baseData set; the raw price is passed together with the base book and base side.
     */
    public @Decimal long getBaseOrderLimitPrice(final @Decimal long termPrice) {
        return getPriceByLimitPrice(
            getBaseData().getOrderBook(),
            convert(getBaseSide()),
            getRawBaseOrderLimitPrice(termPrice)
        );
    }

}
