/*
 * Extends the algo order with a per-auction unfilled quantity. cancelNotFilledQuantity sets how
 * much of the order lies beyond the matched volume, and fillMatchedOrders trades only the
 * available part, which is the remaining quantity minus that unfilled amount.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.AlgoOrder;

public class AuctionOrder extends AlgoOrder {

    @Decimal
    private long unfilledQuantity = Decimal64Utils.ZERO;

    public boolean isMarketOrder() { return this.getOrderType() == OrderType.MARKET; }

    public boolean isLimitOrder() { return this.getOrderType() == OrderType.LIMIT; }

    @Decimal
    public long getLimitPrice() { return this.getLastOrder().getLimitPrice(); }

    public boolean hasUnfilledQuantity() { return Decimal64Utils.isPositive(this.unfilledQuantity); }

    @Decimal
    public long getUnfilledQuantity() { return this.unfilledQuantity; }

    public void setUnfilledQuantity(@Decimal long unfilledQuantity) { this.unfilledQuantity = unfilledQuantity; }

    @Decimal
    public long getAvailableQuantity() { return Decimal64Utils.subtract(this.getRemainingQuantity(), this.unfilledQuantity); }

    public boolean isBetterPrice(@Decimal long price1, @Decimal long price2) {
        return this.getSide() == Side.BUY ? Decimal64Utils.isLess(price1, price2) : Decimal64Utils.isGreater(price1, price2);
    }

    /**
     * Market orders accept any price. A buy accepts prices at or below its limit and a sell at or
     * above: a buy limit of 100 accepts 99 and 100 but rejects 101.
     */
    public boolean isAcceptablePrice(@Decimal long price) {
        return this.isMarketOrder() || !isBetterPrice(this.getLimitPrice(), price);
    }

    @Override
    public void clear() {
        // Resetting here means a reused order never carries unfilled quantity from an earlier
        // auction.
        unfilledQuantity = Decimal64Utils.ZERO;
        super.clear();
    }
}
