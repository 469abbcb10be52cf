/*
 * Static helpers over a full order book, working on 64-bit decimal values. The two sweep methods
 * walk one side's levels from the top, trading volume against notional until the request fits
 * inside a level; if the book runs out first they return NaN. The best-price helpers return NaN
 * when the needed side is empty.
 */
package lansaren.ember.algorithm.util;

import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.trade.Side;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.timebase.api.messages.QuoteSide;

public class OrderBookUtils {

    /**
     * Example: levels 10 x 5 and 11 x 3, volume 7. The first level adds 50 and leaves 2, which
     * fits in the second level for 22, giving 72. A volume of zero costs zero if at least one
     * level exists.
     */
    public static long getMoneyForVolume(final FullBook book, final long volume, final QuoteSide side) {

        if (Decimal64Utils.isNaN(volume)) {
            return Decimal64Utils.NaN;
        }

        OrderBookList<OrderBookLevel> levels = book.getAllLevels(side);
        long money = Decimal64Utils.ZERO;
        long remainingVolume = volume;
        for (int i = 0; i < levels.size(); ++i) {
            OrderBookLevel level = levels.getObjectAt(i);
            if (Decimal64Utils.isLessOrEqual(remainingVolume, level.getSize())) {
                money = Decimal64Utils.multiplyAndAdd(level.getPrice(), remainingVolume, money);
                return money;
            } else {
                money = Decimal64Utils.multiplyAndAdd(level.getPrice(), level.getSize(), money);
                remainingVolume = Decimal64Utils.subtract(remainingVolume, level.getSize());
            }
        }
        return Decimal64Utils.NaN;
    }

    /**
     * Inverse of getMoneyForVolume. With the same levels and money 72: the first level's notional
     * of 50 is below 72, so volume becomes 5 and 22 remains. The second level's notional is 33,
     * which covers 22, adding 22 / 11 = 2 for a total volume of 7.
     */
    public static long getVolumeForMoney(final FullBook book, final long money, final QuoteSide side) {

        if (Decimal64Utils.isNaN(money)) {
            return Decimal64Utils.NaN;
        }

        OrderBookList<OrderBookLevel> levels = book.getAllLevels(side);
        long volume = Decimal64Utils.ZERO;
        long remainingMoney = money;
        for (int i = 0; i < levels.size(); ++i) {
            OrderBookLevel level = levels.getObjectAt(i);
            if (Decimal64Utils.isLessOrEqual(remainingMoney, Decimal64Utils.multiply(level.getPrice(), level.getSize()))) {
                volume = Decimal64Utils.add(volume, Decimal64Utils.divide(remainingMoney, level.getPrice()));
                return volume;
            } else {
                remainingMoney = Decimal64Utils.multiplyAndAdd(level.getPrice(), Decimal64Utils.negate(level.getSize()), remainingMoney);
                volume = Decimal64Utils.add(volume, level.getSize());
            }
        }
        return Decimal64Utils.NaN;
    }

    public static long getBestAskPrice(final FullBook book) {
        OrderBookLevel ask = book.getBestAskLevel();
        return ask != null ? ask.getPrice() : Decimal64Utils.NaN;
    }

    public static long getBestBidPrice(final FullBook book) {
        OrderBookLevel bid = book.getBestBidLevel();
        return bid != null ? bid.getPrice() : Decimal64Utils.NaN;
    }

    /**
     * A buy is priced against the best ask and a sell against the best bid, the prices it would
     * meet.
     */
    public static long getBestPrice(final FullBook book, final Side side) {
        return side == Side.BUY ? getBestAskPrice(book) : getBestBidPrice(book);
    }

}
