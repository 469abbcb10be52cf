/*
 * Pairs an exchange's SORExchangeInfo with its fixed index and forwards most queries to the info.
 * It also derives a single-bit mask from the index for set-style exchange checks.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;

public class LiquidityProviderInfo {
    private final SORExchangeInfo  exchangeInfo;
    private final int              exchangeIndex;  // a small enumeration below Long.SIZE of all known Exchanges (including those being excluded)

    public LiquidityProviderInfo(SORExchangeInfo exchangeInfo, int exchangeIndex) {
        this.exchangeInfo = exchangeInfo;
        this.exchangeIndex = exchangeIndex;
    }

    public boolean isLocal() {
        return exchangeInfo.isLocal();
    }

    public boolean isAggressiveOrdersOnly () {
        return exchangeInfo.isAggressiveOrdersOnly ();
    }

    public long getExchangeId() {
        return exchangeInfo.getExchangeId();
    }

    public int getExchangeIndex() {
        return exchangeIndex;
    }

    /**
     * Exchange index 3 gives mask 1L << 3 = 8. The long shift keeps indices up to 63 valid.
     */
    public long getExchangeBitmask() {
        return 1L << exchangeIndex;
    }

    /**
     * True when this exchange's bit is set: with index 3, mask 0b1010 contains it and mask 0b0010
     * does not.
     */
    public boolean containsInExchangeBitmask(long bitmask) {
        return ((bitmask & (1L << exchangeIndex)) != 0);
    }

    public String getExchangeName() {
        return exchangeInfo.getExchangeName();
    }

    public String getLansarenVendorId () {
        return exchangeInfo.getLansarenVendorId();
    }

    public boolean isOrderSupported(OrderType orderType, TimeInForce timeInForce) {
        return exchangeInfo.isOrderSupported(orderType, timeInForce);
    }

    public boolean isSupportForExecution(OrderType orderType, TimeInForce timeInForce) {
        return exchangeInfo.isSupportForExecution(orderType, timeInForce);
    }

    public SORExchangeInfo getExchangeInfo() {
        return exchangeInfo;
    }

    /**
     * Inverts the info's skip flag, so balance checks are on unless the exchange is marked to skip
     * them.
     */
    boolean isBalanceCheckingEnabled() {
        return !exchangeInfo.isSkipBalanceCheck();
    }

    @Override
    public String toString() {
        return getExchangeName();
    }
}
