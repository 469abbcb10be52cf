/*
 * Runs recurring call auctions for one symbol. scheduleNextAuction arms a timer for the earliest
 * upcoming entry in the symbol's schedule; startAuction fixes a mid price and an allowed price
 * band, publishes the mid price and arms stopAuction for the auction's duration. While the auction
 * field is set, addOrder and updateOrder validate orders and keep them in the bids and offers
 * sides, each sorted with market orders first, then best price first. stopAuction clears the
 * auction, finds one fill price and a matched volume, cancels what cannot fill, trades the rest
 * pairwise and schedules the next auction.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.Timer;
import lansaren.anvil.util.timer.TimerJob;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.gflog.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.epam.deltix.dfp.Decimal64Utils.*;

public class AuctionMatcher {

    private static int INITIAL_CAPACITY = 1000;

    private String                                  symbol;
    private AuctionAlgorithm                        algorithm;
    private AuctionInstrumentData                   instrumentData;
    private List<AuctionInfo>                       scheduledAuctions;
    private ZoneId                                  scheduleZoneId;
    private Timer                                   timer;
    private Log                                     logger;
    /**
     * Sell side: market orders first, then ascending limit price, so iteration walks from the
     * cheapest offer upward.
     */
    private AuctionMarketSide                       offers = new AuctionMarketSide(INITIAL_CAPACITY, SellLimitPriceComparator.INSTANCE);
    /**
     * Buy side: market orders first, then descending limit price.
     */
    private AuctionMarketSide                       bids = new AuctionMarketSide(INITIAL_CAPACITY, BuyLimitPriceComparator.INSTANCE);
    /**
     * Non-null exactly while an auction runs. Validation reads its minimum size and price
     * increment, so addOrder and updateOrder check isAuctionRunning before validating.
     */
    private AuctionInfo                             auction = null;
    /**
     * Band fixed by startAuction for the auction's whole life; matchAuctionOrders starts its price
     * walk from the min and max.
     */
    private @Decimal long                           midAuctionPrice;
    private @Decimal long                           minAuctionPrice;
    private @Decimal long                           maxAuctionPrice;
    private TimerJob                                startTimer = null;
    private TimerJob                                stopTimer = null;
    /**
     * Shared by every reject message built with append, so a returned reason stays valid only
     * until the next validation clears it.
     */
    private AsciiStringBuilder                      buffer = new AsciiStringBuilder();
    private AuctionMessage                          auctionMessage = new AuctionMessage();

    public AuctionMatcher(
        AuctionAlgorithm algorithm,
        AuctionInstrumentData instrumentData,
        AuctionSettings settings,
        Timer timer,
        Log logger)
    {
        // Nothing is scheduled here; scheduleNextAuction has to be called to arm the first start
        // timer.
        this.symbol = instrumentData.getSymbol().toString();
        this.algorithm = algorithm;
        this.instrumentData = instrumentData;
        this.scheduleZoneId = settings.getAuctionSchedule().getZoneId();
        this.scheduledAuctions = settings.getAuctionSchedule().getAuctions(this.symbol);
        this.timer = timer;
        this.logger = logger;
        this.auctionMessage.setSymbol(this.symbol);
    }

    /**
     * Checks run in order: time in force must be GOOD_TILL_CANCEL, then the type, quantity and
     * price rules, then a self-trade check that rejects the order if the same non-null trader
     * already has an order on the opposite side.
     */
    private CharSequence validate(AuctionOrder order) {

        TimeInForce tif = order.getWorkingOrder().getTimeInForce();
        if (tif != TimeInForce.GOOD_TILL_CANCEL) {
            return buffer.clear().append("Unsupported time in force: ").append(tif);
        }

        CharSequence rejectReason = this.validate(order.getOrderType(), order.getWorkingQuantity(), order.getLimitPrice());
        if (rejectReason != null) {
            return rejectReason;
        }

        CharSequence trader = order.getTrader();
        if (trader != null && getMarket(oppositeSide(order.getSide())).hasTraderOrder(trader)) {
            return "Self Trading Attempt";
        }

        return null;
    }

    /**
     * Side and time in force cannot change. The order type falls back to the current one when the
     * request omits it, but quantity and limit price are always taken from the request.
     */
    private CharSequence validate(AuctionOrder order, OrderReplaceRequest request) {

        if (request.hasSide() && request.getSide() != order.getSide()) {
            return "Order Side cannot be changed";
        }

        if (request.hasTimeInForce() && request.getTimeInForce() != order.getWorkingOrder().getTimeInForce()) {
            return "Time In Force cannot be changed";
        }

        OrderType orderType = request.hasOrderType() ? request.getOrderType() : order.getOrderType();
        CharSequence rejectReason = this.validate(orderType, request.getQuantity(), request.getLimitPrice());
        if (rejectReason != null) {
            return rejectReason;
        }
        return null;
    }

    /**
     * Clearing up front means any reason appended below starts from an empty buffer. Market orders
     * must carry no limit price, and limit orders must carry one inside the band that is a whole
     * multiple of the price increment: with increment 0.05, a price of 10.03 rounds to 10.05 and
     * is rejected, while 10.05 passes. Because startAuction rounds the mid price to the same
     * increment, multiples of it are also whole ticks from mid.
     */
    private CharSequence validate(OrderType orderType, @Decimal long quantity, @Decimal long limitPrice) {

        buffer.clear();

        if (orderType != OrderType.LIMIT && orderType != OrderType.MARKET) {
            return buffer.clear().append("Unsupported order type: ").append(orderType);
        }

        if (isNaN(quantity)) {
            return "Missing order quantity";
        }

        // A quantity equal to the minimum passes; only strictly smaller quantities are rejected.
        if (isLess(quantity, this.auction.getMinOrderSize())) {
            return buffer.append("Order quantity is below the minimum order size: ").appendDecimal64(this.auction.getMinOrderSize());
        }

        if (isNaN(limitPrice)) {
            if (orderType == OrderType.LIMIT) {
                return "Missing limit price";
            }
        } else {
            if (orderType == OrderType.MARKET) {
                return "Invalid MARKET order with limit price";
            }

            if (isLess(limitPrice, this.minAuctionPrice)) {
                return buffer.append("Order price is below the auction off market minimum: ").appendDecimal64(this.minAuctionPrice);
            }

            if (isGreater(limitPrice, this.maxAuctionPrice)) {
                return buffer.append("Order price exceeds auction off market maximum: ").appendDecimal64(this.maxAuctionPrice);
            }

            if (!Decimal64Utils.equals(limitPrice, round(limitPrice, this.auction.getPriceIncrement()))) {
                return buffer.append("Order price must be in price increments of ").appendDecimal64(this.auction.getPriceIncrement())
                             .append(" from mid price ").appendDecimal64(this.midAuctionPrice);
            }
        }

        return null;
    }

    /**
     * Returns null when the order is accepted into its side, otherwise the reject reason.
     */
    public CharSequence addOrder(AuctionOrder order) {
        if (!isAuctionRunning()) {
            return "No auction at this time";
        }

        CharSequence rejectReason = this.validate(order);
        if (rejectReason != null) {
            return rejectReason;
        }

        getMarket(order.getSide()).add(order);
        return null;
    }

    public CharSequence updateOrder(AuctionOrder order, OrderReplaceRequest request) {
        if (!isAuctionRunning()) {
            return "No auction at this time";
        }

        AuctionMarketSide marketSide = getMarket(order.getSide());

        if (!marketSide.contains(order)) {
            return "Unknown order";
        }

        CharSequence rejectReason = this.validate(order, request);
        if (rejectReason != null) {
            return rejectReason;
        }

        // Validation comes first, so a rejected request never reaches the algorithm and the side
        // is left unchanged.
        algorithm.sendReplaceEvent(request, order);

        marketSide.update(order);
        return null;
    }

    /**
     * Works whether or not an auction is running; a null result means the order was found and
     * removed.
     */
    public CharSequence removeOrder(AuctionOrder order) {
        if (!getMarket(order.getSide()).remove(order)) {
            return "Unknown order";
        }
        return null;
    }

    /**
     * Converts the algorithm's UTC milliseconds into the schedule's zone and asks every entry for
     * its next start. The smallest wins, and on a tie the earlier entry in the list is kept
     * because the comparison is strict. If the list is empty, or every entry returns
     * Long.MAX_VALUE, only a warning is logged and no timer is armed.
     */
    void scheduleNextAuction() {

        Instant instant = Instant.ofEpochMilli(algorithm.utcTime());
        ZonedDateTime currentTime = ZonedDateTime.ofInstant(instant, this.scheduleZoneId);

        AuctionInfo nextAuction = null;
        long nextAuctionStart = Long.MAX_VALUE;
        for (AuctionInfo auctionInfo : this.scheduledAuctions) {
            long nextAuctionTime = auctionInfo.getNextStartTime(currentTime);

            if (nextAuctionTime < nextAuctionStart) {
                nextAuctionStart = nextAuctionTime;
                nextAuction = auctionInfo;
            }
        }

        if (nextAuction != null) {
            this.startTimer = this.timer.schedule(nextAuctionStart, this::startAuction, nextAuction);
        } else {
            logger.warn().append("No auction configured for ").append(this.symbol).commit();
        }
    }

    /**
     * The job fields are not cleared here.
     */
    void cancelTimers() {
        if (startTimer != null) startTimer.cancel();
        if (stopTimer != null) stopTimer.cancel();
    }

    public boolean isAuctionRunning() { return auction != null; }

    @Timestamp
    public long startAuction(@Timestamp long currentTime, @Nullable AuctionInfo auction) {
        assert(!this.isAuctionRunning());
        assert(this.offers.isEmpty() && this.bids.isEmpty());

        long midPrice = instrumentData.getMidMarketPrice();
        // Without a mid price this auction is skipped and the next one is scheduled instead.
        if (isNull(midPrice)) {
            logger.warn().append("Cannot run auction. Market price is not available for ").append(this.symbol).commit();
            this.scheduleNextAuction();
            return Long.MIN_VALUE;
        }

        midPrice = round(midPrice, auction.getPriceIncrement());
        // This scaling and the one below together divide offMarketLimit by 10000. Example with
        // increment 0.05 and limit 50: a mid of 100.03 rounds to 100.05, and the offset 100.05 ×
        // 0.005 = 0.50025 rounds to 0.50, giving a band of 99.55 to 100.55.
        double offMarketPercent = auction.getOffMarketLimit() * 0.01;

        long priceOffset = multiply(midPrice, fromDouble(offMarketPercent / 100));

        // offset from mid must be a whole number of tick increments
        priceOffset = round(priceOffset, auction.getPriceIncrement());

        // Min must be >= 0
        long minPrice = Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(midPrice, priceOffset));
        // Only the lower bound is clamped; the upper bound has no cap.
        long maxPrice = Decimal64Utils.add(midPrice, priceOffset);

        this.midAuctionPrice = midPrice;
        this.minAuctionPrice = minPrice;
        this.maxAuctionPrice = maxPrice;
        // Setting auction last marks the auction as running only after the band it validates
        // against is in place.
        this.auction = auction;

        publishAuction(midAuctionPrice, currentTime, auction);
        logger.info().append("Auction Started for ").append(this.symbol).append(" at ").appendTime(currentTime).append(" with prices: mid ").appendDecimal64(midAuctionPrice).append(", min ").appendDecimal64(minAuctionPrice).append(", max ").appendDecimal64(maxAuctionPrice).commit();

        long endTime = currentTime + auction.getDuration().toMillis();
        // stopAuction receives the same AuctionInfo and asserts it is still the current one.
        stopTimer = this.timer.schedule(endTime, this::stopAuction, this.auction);

        return Long.MIN_VALUE;
    }

    private void publishAuction(@Decimal long midPrice, @Timestamp long timestamp, AuctionInfo auction) {

        // The single reused message already carries the symbol from the constructor. Its price
        // comes from midAuctionPrice, which startAuction sets before calling here.
        this.auctionMessage.setMidMarketPrice(this.midAuctionPrice);
        this.auctionMessage.setTimeStampMs(timestamp);

        this.algorithm.publishAuction(this.auctionMessage);
    }

    @Decimal
    private long collectMarketOrdersVolume(ReusableLinkedListIterator<AuctionOrder> iterator) {
        long volume = Decimal64Utils.ZERO;
        while (iterator.hasNext()) {
            AuctionOrder order = iterator.next();
            if (!order.isMarketOrder()) {
                return volume;
            }
            volume = add(volume, order.getWorkingQuantity());
        }
        iterator.clearLast();
        return volume;
    }

    @Decimal
    private long collectVolumeAtPrice(ReusableLinkedListIterator<AuctionOrder> iterator, @Decimal long price) {
        assert(isEqual(iterator.last().getLimitPrice(), price));

        long volume = iterator.last().getWorkingQuantity();
        while (iterator.hasNext()) {
            AuctionOrder order = iterator.next();
            if (!isEqual(order.getLimitPrice(), price)) {
                return volume;
            }
            volume = add(volume, order.getWorkingQuantity());
        }

        iterator.clearLast();
        return volume;
    }

    /**
     * Walks offers upward from minAuctionPrice and bids downward from maxAuctionPrice, starting
     * from their market-order volumes. Each step grows whichever side has less cumulative volume
     * by its next price level, but only if that level still crosses the other side's last price;
     * the first step that cannot grow ends the walk and fixes fillRate. Example with tick 1: sells
     * 10@99 and 10@101, buy 15@100. Sells add 99 (10 vs 0), buys add 100 (10 vs 15), the sell at
     * 101 is above 100, so fillRate is 100 and 10 is matched.
     */
    private void matchAuctionOrders(AuctionInfo auction) {

        long lastOfferPrice = this.minAuctionPrice;
        long lastBidPrice = this.maxAuctionPrice;
        long fillRate = this.midAuctionPrice;

        ReusableLinkedListIterator<AuctionOrder> offersIterator = this.offers.iterator();
        long offersVolume = this.collectMarketOrdersVolume(offersIterator);
        ReusableLinkedListIterator<AuctionOrder> bidsIterator = this.bids.iterator();
        long bidsVolume = this.collectMarketOrdersVolume(bidsIterator);

        while (isLessOrEqual(lastOfferPrice, lastBidPrice)) {
            AuctionOrder nextOffer = offersIterator.last();
            AuctionOrder nextBid = bidsIterator.last();

            if (isLessOrEqual(offersVolume, bidsVolume)) {
                // Equal volumes with either side exhausted, or next levels that no longer cross,
                // fill at the midpoint of the last prices: 99 and 101 give 100, while 99 and 100
                // give 99.5.
                if (isEqual(offersVolume, bidsVolume)
                  && (nextOffer == null || nextBid == null || isGreater(nextOffer.getLimitPrice(), nextBid.getLimitPrice()))) {
                    fillRate = mean(lastOfferPrice, lastBidPrice);
                    break;
                }

                // Offers move next when they are the smaller or equal side; a level above the
                // current bid price cannot trade.
                if (nextOffer != null && !isGreater(nextOffer.getLimitPrice(), lastBidPrice)) {
                    lastOfferPrice = nextOffer.getLimitPrice();

                    long priceVolume = this.collectVolumeAtPrice(offersIterator, lastOfferPrice);
                    offersVolume = add(offersVolume, priceVolume);
                    // Only when both walks reach the same price does the fill need the tie-break
                    // below.
                    if (!isEqual(lastOfferPrice, lastBidPrice)) {
                        continue;
                    }

                    // Sell volume exceeds buy at the meeting price, so that level's volume is
                    // taken back out of the sell total and the fill lands half a tick below: level
                    // 100 with tick 1 gives 99.5.
                    if (isGreater(offersVolume, bidsVolume)) {
                        fillRate = mean(lastOfferPrice, subtract(lastOfferPrice, auction.getPriceIncrement()));
                        offersVolume = subtract(offersVolume, priceVolume);
                    } else {
                        fillRate = lastOfferPrice; // All order to Sell quantity completely filled.
                    }
                } else {

                    fillRate = lastBidPrice; // All order to Sell quantity completely filled.
                }
                break;
            } else { // bidsVolume < offersVolume
                // Bids move only when they are strictly smaller; a level below the current offer
                // price cannot trade.
                if (nextBid != null && !isLess(nextBid.getLimitPrice(), lastOfferPrice)) {
                    lastBidPrice = nextBid.getLimitPrice();

                    long priceVolume = this.collectVolumeAtPrice(bidsIterator, lastBidPrice);
                    bidsVolume = add(bidsVolume, priceVolume);
                    if (!isEqual(lastBidPrice, lastOfferPrice)) {
                        continue;
                    }

                    // Mirror case: buy volume exceeds sell at the meeting price, so that buy level
                    // is dropped and the fill goes half a tick above, unless that level is all the
                    // buy volume: then the sell volume fills there.
                    if (isGreater(bidsVolume, offersVolume) && !isEqual(bidsVolume, priceVolume)) {
                        fillRate = mean(lastBidPrice, add(lastBidPrice, auction.getPriceIncrement()));
                        bidsVolume = subtract(bidsVolume, priceVolume);
                    } else {
                        fillRate = lastBidPrice; // All order to Buy quantity completely filled.
                    }
                } else {

                    fillRate = lastOfferPrice;          // unmatched quantity will be canceled.
                }
            }
            // Every path that does not continue ends the walk here, so the loop repeats only
            // through continue.
            break;
        }

        // The smaller cumulative side fills fully and the larger side is cut to the same volume.
        long matchedVolume = min(offersVolume, bidsVolume);

        // Cancelling first leaves each side holding only orders inside the matched volume, with
        // any overflow recorded as unfilled quantity. fillMatchedOrders then subtracts that
        // overflow through getAvailableQuantity.
        this.cancelNotFilledQuantity(this.offers, matchedVolume);
        this.cancelNotFilledQuantity(this.bids, matchedVolume);

        this.fillMatchedOrders(matchedVolume, fillRate);
    }

    @Timestamp
    private long stopAuction(@Timestamp long currentTime, @Nonnull AuctionInfo auction) {
        assert(this.auction == auction);
        this.stopTimer = null;
        this.auction = null;
        logger.info().append("Auction Stopped for ").append(this.symbol).append(" at ").appendTime(currentTime).commit();
        try {
            this.matchAuctionOrders(auction);
        } catch (Exception ex) {
            logger.error().append("Auction for ").append(this.symbol).append(" conducted at ").appendTime(currentTime).append(" has failed with internal error: ").append(ex).commit();
            this.cancelNotFilledQuantity(offers, Decimal64Utils.ZERO);
            this.cancelNotFilledQuantity(bids, Decimal64Utils.ZERO);
        }

        assert(offers.isEmpty());
        assert(bids.isEmpty());

        this.scheduleNextAuction();
        return Long.MIN_VALUE;
    }

    /**
     * Pairs the largest remaining order on each side and trades the smaller available quantity at
     * the single fillRate. An order whose available quantity is used up leaves its side, after any
     * quantity marked unfilled is cancelled. Each pass removes at least one order, so the loop
     * ends once either side is empty. Example: offer 10 and bid 15 trade 10, and only the offer is
     * removed.
     */
    private void fillMatchedOrders(@Decimal long matchedVolume, @Decimal long fillRate) {
        
        AuctionOrder offer = this.offers.getLargestOrder();
        AuctionOrder bid = this.bids.getLargestOrder();
        while (offer != null && bid != null) {

            long offerQuantity = offer.getAvailableQuantity();
            long bidQuantity = bid.getAvailableQuantity();

            long tradeQuantity = min(offerQuantity, bidQuantity);

            this.algorithm.sendTradeEventPair(offer, bid, tradeQuantity, fillRate);
            logger.info().append('[').append(offer.getOrderId())
                  .append("] traded with [").append(bid.getOrderId())
                  .append("] ").append(this.symbol)
                  .append(" ").appendDecimal64(tradeQuantity).append(" @ ").appendDecimal64(fillRate)
                  .commit();

            if (isEqual(offerQuantity, tradeQuantity)) {
                if (offer.hasUnfilledQuantity()) {
                    logger.info().append("Cancelling [").append(offer.getOrderId())
                          .append("] to ").append(offer.getSide())
                          .append(" remaining ").appendDecimal64(offer.getRemainingQuantity()).append(" @ ").appendDecimal64(offer.getLimitPrice())
                          .append(" of ").append(this.symbol)
                          .commit();
                    this.algorithm.cancelAlgoOrder(offer, "Partially filled");
                }
                this.offers.remove(offer);
            }
            if (isEqual(bidQuantity, tradeQuantity)) {
                if (bid.hasUnfilledQuantity()) {
                    logger.info().append("Cancelling [").append(bid.getOrderId())
                          .append("] to ").append(bid.getSide())
                          .append(" remaining ").appendDecimal64(bid.getRemainingQuantity()).append(" @ ").appendDecimal64(bid.getLimitPrice())
                          .append(" of ").append(this.symbol)
                          .commit();
                    this.algorithm.cancelAlgoOrder(bid, "Partially filled");
                }
                this.bids.remove(bid);
            }

            offer = this.offers.getLargestOrder();
            bid = this.bids.getLargestOrder();
        }
    }

    /**
     * Walks the side in priority order, spending matched quantity on each order. The order that
     * overshoots keeps the excess as unfilled quantity, and every order after the budget reaches
     * zero is removed and cancelled. Example: matched 10 over orders of 6, 8 and 5 leaves 4, then
     * marks 4 of the 8 unfilled, then cancels the 5. With zero matched quantity every order is
     * cancelled.
     */
    private void cancelNotFilledQuantity(AuctionMarketSide orders, @Decimal long matchedQuantity) {

        long remainingVolume = matchedQuantity;

        Iterator<AuctionOrder> iterator = orders.iterator();
        while (iterator.hasNext()) {
            AuctionOrder order = iterator.next();

            if (!isZero(remainingVolume)) {
                remainingVolume = subtract(remainingVolume, order.getWorkingQuantity());
                if (isNegative(remainingVolume)) {
                    order.setUnfilledQuantity(abs(remainingVolume));    // order needs to be cancelled
                    remainingVolume = Decimal64Utils.ZERO;
                }
                continue;
            }

            logger.info().append("Cancelling [").append(order.getOrderId())
                  .append("] to ").append(order.getSide())
                  .append(" ").appendDecimal64(order.getRemainingQuantity())
                  .append(" @ ").appendDecimal64(order.getLimitPrice())
                  .append(" of ").append(this.symbol)
                  .commit();
            iterator.remove();
            this.algorithm.cancelAlgoOrder(order, "Not filled");
        }
        // Fails when the side's total working quantity is smaller than the matched volume.
        assert(isZero(remainingVolume)) : "Matched Volume exceeded available quantity";
    }

    private AuctionMarketSide getMarket(Side side) { return side == Side.BUY ? bids : offers; }

    private static Side oppositeSide(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    private static class BuyLimitPriceComparator implements Comparator<AuctionOrder> {

        static final BuyLimitPriceComparator INSTANCE = new BuyLimitPriceComparator();

        @Override
        public int compare(AuctionOrder o1, AuctionOrder o2) {
            if (o1.isMarketOrder()) {
                return o2.isMarketOrder() ? 0 : -1;
            }
            if (o2.isMarketOrder()) {
                return 1;
            }
            // Arguments are swapped so higher bids sort first; equal prices compare as 0.
            return Decimal64Utils.compareTo(o2.getLimitPrice(), o1.getLimitPrice());
        }
    }

    private static class SellLimitPriceComparator implements Comparator<AuctionOrder> {

        static final SellLimitPriceComparator INSTANCE = new SellLimitPriceComparator();

        @Override
        public int compare(AuctionOrder o1, AuctionOrder o2) {
            if (o1.isMarketOrder()) {
                return o2.isMarketOrder() ? 0 : -1;
            }
            if (o2.isMarketOrder()) {
                return 1;
            }
            return Decimal64Utils.compareTo(o1.getLimitPrice(), o2.getLimitPrice());
        }
    }
}
