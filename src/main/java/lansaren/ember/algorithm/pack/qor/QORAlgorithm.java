/*
 * Runs a slicing algorithm in which each parent order is registered with a per-symbol QORMatcher
 * and filled by immediate-or-cancel limit children sent at quoted prices. The parent validates
 * new, replace and cancel requests before the base class handles them. After a child is rejected
 * or canceled, submitMoreChildrenIfNecessary runs again. That method may register the parent, let
 * it submit more children, and then cancel an IOC parent that has no active children left. The
 * next market close is worked out in New York time with one shared Calendar.
 */
package lansaren.ember.algorithm.pack.qor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.Factory;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.AbstractAlgorithmEx;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.slicer.SlicingAlgorithm;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.gflog.LogLevel;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

public class QORAlgorithm extends SlicingAlgorithm<QOROrder, QORMatcher> {

    /**
     * A fixed 90-day value, returned by getOrderExpirationTimeout.
     */
    private static final Duration ORDER_EXPIRATION_TIMEOUT = Duration.ofDays(90);

    /**
     * One Calendar serves every getMarketClosingTime call and is changed by each call. The New
     * York zone means marketClosingTime is read as New York wall-clock time.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
    /**
     * A time of day only, with no date or zone; getMarketClosingTime supplies both.
     */
    private final LocalTime marketClosingTime;

    public QORAlgorithm(final AlgorithmContext context, final OrdersCacheSettings settings,
                        final LocalTime marketClosingTime) {
        super(context, settings);
        this.marketClosingTime = marketClosingTime;
    }

    @Override
    protected Factory<QOROrder> createParentOrderFactory() {
        return QOROrder::new;
    }

    @Override
    protected Factory<ChildOrder<QOROrder>> createChildOrderFactory() {
        return QORChildOrder::new;
    }

    @Override
    protected InstrumentDataFactory<QORMatcher> createInstrumentDataFactory() {
        // Each matcher gets this algorithm and the shared logger, so it can call back into the
        // algorithm.
        return (symbol, instrumentType) -> new QORMatcher(symbol, instrumentType, this, LOGGER);
    }

    @Override
    protected AbstractAlgorithmEx.CancelOrRejectClassifier<QOROrder> createRejectClassifier() {
        return new AbstractAlgorithmEx.CancelOrRejectClassifier<QOROrder>() {
            @Override
            public boolean isRecoverable(ChildOrder<QOROrder> order, OrderCancelEvent rejectEvent) {
                final TimeInForce tif = order.getWorkingOrder().getTimeInForce();
                return tif == TimeInForce.IMMEDIATE_OR_CANCEL || tif == TimeInForce.FILL_OR_KILL;
            }

            @Override
            public boolean isRecoverable(ChildOrder<QOROrder> order, OrderRejectEvent rejectEvent) {
                return true;
            }

            @Override
            public boolean isRecoverable(ChildOrder<QOROrder> order, OrderCancelRejectEvent rejectEvent) {
                return false;
            }

            @Override
            public boolean isRecoverable(ChildOrder<QOROrder> order, OrderReplaceRejectEvent rejectEvent) {
                return order.isFinal();
            }
        };
    }

    @Override
    protected void onLeaderState(final QOROrder order) {
        // The parent is registered with its symbol's matcher before base handling; getOrCreate
        // makes the matcher on first use.
        getOrCreate(order.getSymbol(), order.getInstrumentType()).addOrder(order, getTimer());

        super.onLeaderState(order);
    }

    @Override
    protected CharSequence processNewOrder(final QOROrder parent, final OrderNewRequest request) {
        // A non-null cause from the parent's own validation rejects the request and skips base
        // processing; processReplace and processCancel follow the same pattern.
        String rejectCause = parent.validateNewRequest(request);
        if (rejectCause != null) {
            return rejectCause;
        }

        return super.processNewOrder(parent, request);
    }

    @Override
    protected CharSequence processReplace(final QOROrder parent, final OrderReplaceRequest request) {
        String rejectCause = parent.validateReplaceRequest(request);
        if (rejectCause != null) {
            return rejectCause;
        }

        return super.processReplace(parent, request);
    }

    @Override
    protected CharSequence processCancel(final QOROrder parent, final OrderCancelRequest request) {
        String rejectCause = parent.validateCancelRequest(request);
        if (rejectCause != null) {
            return rejectCause;
        }

        return super.processCancel(parent, request);
    }

    @Override
    protected void submitMoreChildrenIfNecessary(final QOROrder parent) {
        // Final or cancel-pending parents get no new children. A parent with no instrument data
        // has not been registered, so it is added to its matcher here. Children are submitted on
        // that first pass, and later only for non-IOC parents, so an IOC parent gets one round of
        // children.
        if (parent.isFinal() || parent.isCancelPending()) {
            return;
        }

        final boolean newOrder = parent.getInstrumentData() == null;
        if (newOrder) {
            getOrCreate(parent.getSymbol(), parent.getInstrumentType()).addOrder(parent, getTimer());
        }

        if (newOrder || !parent.isIOC()) {
            parent.submitChildren();
        }

        checkParentOrder(parent);
    }

    @Override
    protected void onPrepareReplace(final QOROrder parent, final OrderReplaceRequest request) {
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] OrderReplaceRequest received. Original Order Id ").append(request.getOriginalOrderId())
                    .append(".")
                    .append(" Remaining Qty/Max Qty: ").appendDecimal64(parent.getRemainingQuantity()).append('/')
                    .appendDecimal64(parent.getMaxRemainingQuantity())
                    .append(" Remaining Child Qty/Max: ").appendDecimal64(parent.getRemainingChildrenQuantity()).append('/')
                    .appendDecimal64(parent.getMaxRemainingChildrenQuantity())
                    .append(" Working Qty/Child Qty: ").appendDecimal64(parent.getWorkingQuantity()).append('/')
                    .appendDecimal64(parent.getWorkingChildrenQuantity())
                    .append(" OrderState: ").append(parent.getState())
                    .append(" OrderStatus: ").append(parent.getGeneralState())
                    .commit();
        }

        // With the same limit price, the existing children are only trimmed to the new size. Any
        // price change cancels all children.
        if (Decimal64Utils.isEqual(parent.getLimitPrice(), request.getLimitPrice())) {
            reduceChildrenCountToNewSize(parent, request);
        } else {
            cancelChildren(parent, "Replacement in progress");
        }
    }

    @Override
    protected void commitReplace(final QOROrder parent) {
        // Expects instrument data to be set, which holds once the parent has been registered by
        // onLeaderState or submitMoreChildrenIfNecessary.
        parent.getInstrumentData().updateOrder(parent, getTimer());
    }

    @Override
    protected void handleTradeEvent(final ChildOrder<QOROrder> child, final OrderTradeReportEvent event) {
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[').append(child.getParent().getOrderId()).append("] Received execution for #").append(child.getOrderId())
                    .append(" for ").appendDecimal64(event.getTradeQuantity())
                    .append(" @ ").appendDecimal64(event.getTradePrice()).append(" from ")
                    .appendAlphanumeric(event.getExchangeId())
                    .commit();
        }

        super.handleTradeEvent(child, event);
    }

    @Override
    protected void handleOrderRejectEvent(final ChildOrder<QOROrder> child, final OrderRejectEvent event) {
        final QOROrder parent = child.getParent();
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Received rejection for #").append(child.getOrderId())
                    .append(" from ").appendAlphanumeric(child.getExchangeId())
                    .append(", reason: ").append(event.getReason())
                    .commit();
        }

        // The base handler runs first, and only then is the matcher told about the rejection. The
        // cast to QORChildOrder holds because createChildOrderFactory makes only QORChildOrder
        // instances.
        super.handleOrderRejectEvent(child, event);

        parent.getInstrumentData().onOrderRejected((QORChildOrder) child);

        // Lets a non-IOC parent try again after the rejection, or lets an IOC parent be finished.
        submitMoreChildrenIfNecessary(parent);
    }

    @Override
    protected void handleOrderNewEvent(final ChildOrder<QOROrder> child, final OrderNewEvent event) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info().append('[').append(child.getParent().getOrderId()).append("] Received OrderNewEvent for #").append(child.getOrderId())
                    .append(" from ").appendAlphanumeric(event.getExchangeId()).append(".")
                    .commit();
        }

        super.handleOrderNewEvent(child, event);
    }

    @Override
    protected void handleOrderCancelEvent(final ChildOrder<QOROrder> child, final OrderCancelEvent event) {
        final QOROrder parent = child.getParent();
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Received cancellation for #").append(child.getOrderId())
                    .append(" from ").appendAlphanumeric(event.getExchangeId()).append(".")
                    .commit();
        }

        super.handleOrderCancelEvent(child, event);

        // A cancellation may free quantity for new children, or it may leave an IOC parent with
        // nothing active.
        submitMoreChildrenIfNecessary(parent);
    }

    private void checkParentOrder(final QOROrder parent) {
        // Final parents are only logged. A live IOC parent with no active children gets no more
        // submissions, so it is canceled with "No more market".
        if (parent.isFinal()) {
            if (LOGGER.isEnabled(LogLevel.INFO)) {
                if (parent.getState() == OrderState.COMPLETELY_FILLED) {
                    LOGGER.info().append('[').append(parent.getOrderId()).append("] Order is fully filled.").commit();
                } else {
                    LOGGER.info().append('[').append(parent.getOrderId()).append("] Order is ").append(parent.getState())
                            .append(". Remaining Quantity: ").appendDecimal64(parent.getRemainingQuantity()).commit();
                }
            }
        } else if (parent.isIOC() && !parent.hasActiveChildren()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info().append('[').append(parent.getOrderId())
                        .append("] Order remainder is canceled. Remaining Quantity: ").appendDecimal64(parent.getRemainingQuantity())
                        .commit();
            }

            cancelAlgoOrder(parent, "No more market");
        }
    }

    void submitChildOrder(final QOROrder parent,
                          final long exchangeId, final CharSequence quoteId, final @Decimal long quotedPrice,
                          final @Decimal long quantity) {

        // Java asserts run only when enabled, so otherwise a zero quantity is not stopped here.
        assert Decimal64Utils.isPositive(quantity) : "Zero trade quantity";
        final MutableOrderNewRequest childRequest = makeChildOrderRequest(parent);


        // Every child is an IOC limit order at the quoted price. The exchange id also serves as
        // the destination id, and the quote id is passed along.
        childRequest.setTimeInForce(TimeInForce.IMMEDIATE_OR_CANCEL);
        childRequest.setOrderType(OrderType.LIMIT);
        childRequest.setLimitPrice(quotedPrice);
        childRequest.setExchangeId(exchangeId);
        childRequest.setDestinationId(exchangeId);
        childRequest.setQuantity(quantity);
        childRequest.setQuoteId(quoteId);
        submit(parent, childRequest);

        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append("[").append(parent.getOrderId()).append("] Sending order request (")
                    .append("#").append(childRequest.getOrderId()).append(") to ")
                    .append(childRequest.getSide()).append(" '").append(childRequest.getSymbol()).append("' ")
                    .appendDecimal64(childRequest.getQuantity()).append(" @ ").appendDecimal64(childRequest.getLimitPrice())
                    .append(" (Exchange: ").appendAlphanumeric(childRequest.getExchangeId())
                    .append(", Quote ID: ").append(childRequest.getQuoteId())
                    .append(", TimeInForce: ").append(childRequest.getTimeInForce())
                    .append(")")
                    .commit();
        }
    }

    /**
     * Returns the epoch milliseconds of the next closing time strictly after timestamp. With a
     * close of 16:59:59, a 10:00 New York timestamp gives 16:59:59 that day. A 17:30 timestamp, or
     * one exactly at 16:59:59, gives 16:59:59 the next day because of the <= check.
     */
    long getMarketClosingTime(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, marketClosingTime.getHour());
        calendar.set(Calendar.MINUTE, marketClosingTime.getMinute());
        calendar.set(Calendar.SECOND, marketClosingTime.getSecond());
        calendar.set(Calendar.MILLISECOND, 0);

        if (calendar.getTimeInMillis() <= timestamp) {
            // Calendar.add rolls over month and year ends, so a timestamp after the close on the
            // 31st moves to the 1st of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return calendar.getTimeInMillis();
    }

    Duration getOrderExpirationTimeout() {
        return ORDER_EXPIRATION_TIMEOUT;
    }
}
