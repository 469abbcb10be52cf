package lansaren.ember.algorithm.pack.commission;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.message.trade.MutableOrderEntryRequest;
import lansaren.ember.message.trade.MutableOrderTradeCancelEvent;
import lansaren.ember.message.trade.MutableOrderTradeCorrectEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.Side;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInterface;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInterface;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInterface;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInterface;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInterface;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.Objects;

/*
    Commission algorithm is a gateway between primary and derivative market.
    In other words, algorithm incoming = algorithm outgoing + commission.


    1) Trading in BUY direction (L1-ASK or L2-ASK, trade-ASK):

        pricePrimary = priceDerivative * (1 + commissionRate)
        priceDerivative = pricePrimary / (1 + commissionRate)

        incoming data you see in derivative market
        ASK price should be rounded towards POSITIVE infinity

        trade quantity <is equal in all markets>

        incoming (derivative sell -> primary buy):
            price = ORIGINAL_PRICE / (1 + commissionRate)
            price = roundTowardsNegativeInfinity(price, INSTRUMENT_PRECISION)

        outgoing (primary sell -> derivative buy):
            price = ORIGINAL_PRICE * (1 + commissionRate)
            price = roundTowardsPositiveInfinity(price, INSTRUMENT_PRECISION)


    2) Trading in SELL direction (L1-BID or L2-BID, trade-BID):

        pricePrimary = priceDerivative * (1 - commissionRate)
        priceDerivative = pricePrimary / (1 - commissionRate)

        incoming data you see in derivative market
        BID price should be rounded towards NEGATIVE infinity

        trade quantity <is equal in all markets>

        incoming (derivative buy -> primary sell):
            price = ORIGINAL_PRICE / (1 - commissionRate)
            price = roundTowardsPositiveInfinity(price, INSTRUMENT_PRECISION)

        outgoing (primary buy -> derivative sell):
            price = ORIGINAL_PRICE * (1 - commissionRate)
            price = roundTowardsNegativeInfinity(price, INSTRUMENT_PRECISION)

 */
final class CommissionEngine {


    // ========================================
    // Order request


    public static void apply(CommissionInstrument instrument, MutableOrderEntryRequest child) {

        // For a BUY order, up is false, so the limit is divided by 1 + rate and rounded down. With
        // a rate of 0.01 and an incoming precision of 0.01, 102.00 becomes 100.990099… and then
        // 100.99. Converting a fill at that price back out gives 100.99 * 1.01 = 101.9999, which
        // rounds up to 102.00. Because the original limit was checked to be on the outgoing grid,
        // that upward rounding can never pass it.
        if (child.hasLimitPrice()) {

            // incoming limit price
            long price = child.getLimitPrice();

            // check if price is aligned
            if (!verifyPriceIncoming(price, instrument))
                throw CommissionAlgorithmException.LIMIT_PRICE_IS_NOT_ALIGNED;

            // convert limit price

            // BUY orders take into account commission rate for ASK, all others for BID
            price = convertPriceIncoming(price, child.getSide() != Side.BUY, instrument);
            // The request is changed in place, so this must run only once per request.
            child.setLimitPrice(price);
        }

        // Same conversion and alignment rule as the limit price, so stop and limit stay on the
        // same scale.
        if (child.hasStopPrice()) {

            // incoming stop price
            long price = child.getStopPrice();

            // check if price is aligned
            if (!verifyPriceIncoming(price, instrument))
                throw CommissionAlgorithmException.STOP_PRICE_IS_NOT_ALIGNED;

            // convert stop price

            // BUY orders take into account commission rate for ASK, all others for BID
            price = convertPriceIncoming(price, child.getSide() != Side.BUY, instrument);
            child.setStopPrice(price);
        }

    }


    // ========================================
    // Trade reported (report algorithm OUTGOING response)


    public static void apply(CommissionInstrument instrument, MutableOrderTradeReportEvent parent) {

        // Both checks run before any field is changed, so a rejected trade leaves the event
        // untouched. The quantity is passed through unchanged because it is equal in both markets.
        if (!parent.hasTradePrice())
            throw new IllegalArgumentException("Trade without trade price");
        if (!parent.hasTradeQuantity())
            throw new IllegalArgumentException("Trade without trade quantity");

        // trade price from child market is OUTGOING
        long price = convertPriceOutgoing(parent.getTradePrice(), parent.getSide() == Side.BUY, instrument);

        // A BUY fill is multiplied by 1 + rate and rounded up, and a SELL fill is multiplied by 1
        // - rate and rounded down. With a rate of 0.01, a SELL fill of 100.00 is reported as
        // 99.00.
        parent.setTradePrice(price);

        // clear commission & commission currency
        parent.setCommission(Decimal64Utils.NULL);
        parent.setCommissionCurrency(Long.MIN_VALUE);
    }

    public static void apply(CommissionInstrument instrument, MutableOrderTradeCancelEvent parent) {
        // Trade cancels and corrections have no conversion, so any call here throws.
        throw new UnsupportedOperationException("Should never ever happen");
    }

    public static void apply(CommissionInstrument instrument, MutableOrderTradeCorrectEvent parent) {
        throw new UnsupportedOperationException("Should never ever happen");
    }


    // ========================================
    // Market quotes & trades


    public static void apply(CommissionInstrument instrument, PackageHeader message) {

        ObjectArrayList<BaseEntryInfo> entries = message.getEntries();
        // A package without an entry list is treated as empty.
        int size = (entries == null) ? 0 : entries.size();

        for (int i = 0; i < size; i++) {

            // The unchecked access is bounded by size, which was read once before the loop.
            BaseEntryInfo entry = entries.getObjectNoRangeCheck(i);
            // Only these five entry types are converted. Any other entry type passes through
            // unchanged.
            if (entry instanceof L1EntryInfo) {

                L1EntryInterface l1 = (L1EntryInterface) entry;
                long price = convertMarketPrice(l1.getPrice(), l1.getSide(), instrument);
                l1.setPrice(price);

            } else if (entry instanceof L2EntryNewInfo) {

                L2EntryNewInterface l2 = (L2EntryNewInterface) entry;
                long price = convertMarketPrice(l2.getPrice(), l2.getSide(), instrument);
                l2.setPrice(price);

            } else if (entry instanceof L2EntryUpdateInfo) {

                L2EntryUpdateInterface l2 = (L2EntryUpdateInterface) entry;
                long price = convertMarketPrice(l2.getPrice(), l2.getSide(), instrument);
                l2.setPrice(price);

            } else if (entry instanceof L3EntryNewInfo) {

                L3EntryNewInterface l3 = (L3EntryNewInterface) entry;
                long price = convertMarketPrice(l3.getPrice(), l3.getSide(), instrument);
                l3.setPrice(price);

            } else if (entry instanceof L3EntryUpdateInfo) {

                L3EntryUpdateInterface l3 = (L3EntryUpdateInterface) entry;
                long price = convertMarketPrice(l3.getPrice(), l3.getSide(), instrument);
                l3.setPrice(price);

            } else if (entry instanceof TradeEntryInfo) {

                // market price
                // NO OP

            }

        }


    }


    // ========================================
    // Helpers: price check & convert -- incoming & outgoing


    @Decimal
    private static long convertMarketPrice(@Decimal long price, QuoteSide side, CommissionInstrument instrument) {

        // conversion: outgoing -> ASK takes into account ASK commission rate, BID the BID one

        if (Decimal64Utils.isNaN(price))
            return price; // no conversion required

        // A real price with no side throws instead of guessing a direction.
        Objects.requireNonNull(side, "quote side is null");
        // An ASK is multiplied by 1 + rate and rounded up, and a BID by 1 - rate and rounded down.
        // At a rate of 0.01 and a precision of 0.01, an ASK of 100.00 becomes 101.00 and a BID
        // becomes 99.00.
        return convertPriceOutgoing(price, side == QuoteSide.ASK, instrument);
    }

    private static boolean verifyPriceIncoming(@Decimal long price, CommissionInstrument instrument) {

        // price is expected to be aligned to the OUTGOING precision, round it further & verify it is still the same

        long rounded = Decimal64Utils.roundTowardsPositiveInfinity(price, instrument.getPricePrecisionOutgoing());
        // With a precision of 0.01, 101.005 rounds to 101.01 and is rejected, while 101.00 is
        // unchanged and accepted.
        return Decimal64Utils.isEqual(price, rounded);
    }

    @Decimal
    private static long convertPriceIncoming(@Decimal long price, boolean up, CommissionInstrument instrument) {

        // select divisor: rate down & round up (up == true), rate up & round down (up == false)

        long divisor = (up) ? instrument.getCommissionMultiplierDown() : instrument.getCommissionMultiplierUp();
        // The converted price lands on the primary side, so it uses the incoming precision,
        // whereas the alignment check uses the outgoing one.
        long precision = instrument.getPricePrecisionIncoming();

        // The divisor is non-zero only because the factory keeps the rate inside (-1, 1); this
        // method does not check it.
        price = Decimal64Utils.divide(price, divisor);
        price = (up) ? Decimal64Utils.roundTowardsPositiveInfinity(price, precision) : Decimal64Utils.roundTowardsNegativeInfinity(price, precision);

        return price;
    }

    @Decimal
    private static long convertPriceOutgoing(@Decimal long price, boolean up, CommissionInstrument instrument) {

        // select multiplier: rate up & round up for ASK (up == true), rate down & round down for BID (up == false)

        long multiplier = (up) ? instrument.getCommissionMultiplierUp() : instrument.getCommissionMultiplierDown();
        long precision = instrument.getPricePrecisionOutgoing();

        price = Decimal64Utils.multiply(price, multiplier);
        price = (up) ? Decimal64Utils.roundTowardsPositiveInfinity(price, precision) : Decimal64Utils.roundTowardsNegativeInfinity(price, precision);

        return price;
    }

}
