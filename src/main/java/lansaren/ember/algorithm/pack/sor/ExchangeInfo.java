/*
 * Describes one exchange's trading capabilities for order routing. The exchange name and its
 * alphanumeric id are kept as a matching pair: either setter recomputes the other through
 * AlphanumericCodec. Each nested OrderTypeDefinition pairs an order type with a bitmask of the
 * time-in-force values it accepts. The query methods look up a definition by order type and then
 * test or pick time-in-force values in a fixed order of preference. The local, skipBalanceCheck
 * and aggressiveOrdersOnly flags are only stored and returned here.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;

import java.util.List;

public class ExchangeInfo {

    /**
     * Always paired with exchangeId; change either one only through its setter so the pair stays
     * consistent.
     */
    private String                      exchangeName;
    @Optional
    private String                      lansarenVendorId;
    @Optional
    @Alphanumeric
    private long                        exchangeId;
    /**
     * Null means no definitions are known, and every lookup then returns null.
     */
    @Optional
    private OrderTypeDefinition[]       orderTypeDefinitions;
    // is local exchange?
    @Optional
    private boolean                     local;
    @Optional
    private boolean                     skipBalanceCheck;
    @Optional
    private boolean                     aggressiveOrdersOnly = false;

    public ExchangeInfo() {

    }

    public ExchangeInfo(String exchangeName) {
        setExchangeName(exchangeName);
    }

    public ExchangeInfo(String exchangeName, List<OrderTypeDefinition> orderTypeDefinitions) {
        setExchangeName(exchangeName);
        setOrderTypeDefinitions(orderTypeDefinitions);
    }

    /**
     * Keeps the caller's array itself, so later writes into that array are visible here.
     */
    public ExchangeInfo(String exchangeName, OrderTypeDefinition... orderTypeDefinitions) {
        setExchangeName(exchangeName);
        this.orderTypeDefinitions = orderTypeDefinitions;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
        // Derives the numeric id from the name so that code comparing ids and code comparing names
        // agree.
        this.exchangeId = AlphanumericCodec.encode(exchangeName);
    }

    public void setExchangeId(@Alphanumeric long exchangeId) {
        this.exchangeId = exchangeId;
        this.exchangeName = AlphanumericCodec.decode(exchangeId);
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public String getLansarenVendorId() {
        return lansarenVendorId;
    }

    public void setLansarenVendorId(String lansarenVendorId) {
        this.lansarenVendorId = lansarenVendorId;
    }

    public void setOrderTypeDefinitions(List<OrderTypeDefinition> orderTypeDefinitions) {
        // Copies the list into a new array, so later changes to the list do not affect this
        // object.
        this.orderTypeDefinitions = orderTypeDefinitions.toArray(new OrderTypeDefinition[orderTypeDefinitions.size()]);
    }

    /**
     * Linear scan by identity of the enum value. If two definitions share an order type, the first
     * one wins. Returns null when nothing matches.
     */
    public OrderTypeDefinition getOrderTypeDefinition(OrderType orderType) {
        if (orderTypeDefinitions == null) {
            return null;
        }
        for (OrderTypeDefinition orderTypeDefinition : orderTypeDefinitions) {
            if (orderTypeDefinition.getOrderType() == orderType) {
                return orderTypeDefinition;
            }
        }
        return null;
    }

    /**
     * Permissive: an order type with no definition counts as supported with any time-in-force.
     */
    public boolean isOrderSupported(OrderType orderType, TimeInForce timeInForce) {

        final OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(orderType);
        if (orderTypeDefinition == null) {
            return true;
        }

        return orderTypeDefinition.isTimeInForceSupported(timeInForce);
    }

    /**
     * Stricter than isOrderSupported: an order type with no definition is rejected here.
     */
    public boolean isOrderSupportedInSmartMode(OrderType orderType, TimeInForce timeInForce) {

        final OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(orderType);
        if (orderTypeDefinition == null) {
            return false;
        }

        return orderTypeDefinition.isTimeInForceSupported(timeInForce);
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isAggressiveOrdersOnly() {
        return aggressiveOrdersOnly;
    }

    public void setAggressiveOrdersOnly(boolean aggressiveOrdersOnly) {
        this.aggressiveOrdersOnly = aggressiveOrdersOnly;
    }

    public boolean isSkipBalanceCheck() {
        return skipBalanceCheck;
    }

    public void setSkipBalanceCheck(boolean skipBalanceCheck) {
        this.skipBalanceCheck = skipBalanceCheck;
    }

    /**
     * For MARKET the timeInForce argument is ignored. The order is supported when the MARKET
     * definition offers IOC, FOK or GTC, or else when the LIMIT definition offers IOC or FOK, so
     * that it can go out as a limit order. For LIMIT the result depends on the mapping in
     * getTimeInForceForLimitOrderExecution. Every other order type returns false.
     */
    public boolean isSupportForExecution(OrderType orderType, TimeInForce timeInForce) {
        if(orderType == OrderType.MARKET) {
            TimeInForce calculatedTIF = getTimeInForceForMarketOrderExecution();
            if (calculatedTIF == null)
                calculatedTIF = getTimeInForceForMarketAsLimitOrderExecution();

            if (calculatedTIF != null)
                return true;
        } else if(orderType == OrderType.LIMIT) {
            if (getTimeInForceForLimitOrderExecution(timeInForce) != null)
                return true;
        }
        return false;
    }

    /**
     * Preference order is IOC, then FOK, then GTC. Returns null when there is no MARKET definition
     * or it supports none of these three.
     */
    public TimeInForce getTimeInForceForMarketOrderExecution() {
        final OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.MARKET);
        if (orderTypeDefinition != null) {
            if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
                return TimeInForce.IMMEDIATE_OR_CANCEL;
            } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
                return TimeInForce.FILL_OR_KILL;
            } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.GOOD_TILL_CANCEL)) {
                return TimeInForce.GOOD_TILL_CANCEL;
            }
        }

        return null;
    }

    /**
     * Only immediate time-in-force values are accepted for a market order sent as a limit order;
     * GTC support on LIMIT alone yields null.
     */
    public TimeInForce getTimeInForceForMarketAsLimitOrderExecution() {
        final OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);
        if (orderTypeDefinition == null) {
            return null;
        }

        if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
            return TimeInForce.IMMEDIATE_OR_CANCEL;
        } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
            return TimeInForce.FILL_OR_KILL;
        }

        return null;
    }

    /**
     * Maps a requested time-in-force to the closest one the LIMIT definition supports. A requested
     * IOC falls back to FOK. A requested GTC falls back to DAY, then IOC, then FOK. For example,
     * if GTC is requested and the definition supports only DAY and FOK, the result is DAY. Any
     * other requested value, or a missing LIMIT definition, gives null.
     */
    public TimeInForce getTimeInForceForLimitOrderExecution(TimeInForce timeInForce) {
        final OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);
        if (orderTypeDefinition != null) {
            if (timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL) {
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
                    return TimeInForce.IMMEDIATE_OR_CANCEL;
                } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
                    return TimeInForce.FILL_OR_KILL;
                }
            } else if (timeInForce == TimeInForce.GOOD_TILL_CANCEL) {
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.GOOD_TILL_CANCEL)) {
                    return TimeInForce.GOOD_TILL_CANCEL;
                } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.DAY)) {
                    return TimeInForce.DAY;
                } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
                    return TimeInForce.IMMEDIATE_OR_CANCEL;
                } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
                    return TimeInForce.FILL_OR_KILL;
                }
            }
        }
        return null;
    }


    public static class OrderTypeDefinition {
        private OrderType       orderType;
        /**
         * Bit n is set when the TimeInForce with ordinal n is supported.
         */
        private long            timeInForces;


        public OrderTypeDefinition() {

        }

        public OrderTypeDefinition(OrderType orderType, TimeInForce... timeInForces) {
            setOrderType(orderType);
            setTimeInForces(timeInForces);
        }

        public OrderType getOrderType() {
            return orderType;
        }

        public void setOrderType(OrderType orderType) {
            this.orderType = orderType;
        }

        /**
         * A null array sets every bit (~0), which means every time-in-force is supported; an empty
         * array leaves 0, which means none is. For example, ordinals 1 and 3 give 0b1010, that is
         * 10.
         */
        private void setTimeInForces(TimeInForce[] timeInForces) {
            if (timeInForces == null) {
                this.timeInForces = ~0;
            } else {
                this.timeInForces = 0;
                for (int i = 0; i < timeInForces.length; i++) {
                    this.timeInForces |= 1 << timeInForces[i].ordinal();
                }
            }
        }

        public void setTimeInForces(List<TimeInForce> timeInForces) {
            // Same encoding as the array overload: null means all time-in-force values, an empty
            // list means none.
            if (timeInForces == null) {
                this.timeInForces = ~0;
            } else {
                this.timeInForces = 0;
                for (int i = 0; i < timeInForces.size(); i++) {
                    this.timeInForces |= 1 << timeInForces.get(i).ordinal();
                }
            }
        }

        public boolean isTimeInForceSupported(TimeInForce timeInForce) {
            // The assertion runs only when assertions are enabled; otherwise a null argument
            // throws NullPointerException from ordinal().
            assert timeInForce != null;
            return (timeInForces & (1 << timeInForce.ordinal())) != 0;
        }

        @Override
        public String toString() {
            AsciiStringBuilder result = new AsciiStringBuilder();
            result.append(orderType).append(' ');
            boolean needComma = false;
            for (TimeInForce tif : TimeInForce.values()) {
                if (isTimeInForceSupported(tif)) {
                    if (needComma) {
                        result.append(',');
                    } else {
                        needComma = true;
                    }
                    result.append(tif);
                }
            }
            return result.toString();
        }

    }

    /**
     * Returns the name alone, which is null if it was never set.
     */
    @Override
    public String toString() {
        return exchangeName;
    }
}
