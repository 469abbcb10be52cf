/*
 * Describes one exchange the algorithm can route to: its name and the alphanumeric id derived from
 * it, an optional vendor id, flags for quote-id acceptance and locality, and per-order-type masks
 * of allowed TIFs. The order-type lookup feeds three TIF resolvers, which pick the TIF to send for
 * market, market-as-limit and limit orders, and isSupportForExecution asks those resolvers whether
 * any choice exists. Name and id are kept in step by their setters, so whichever was set last
 * determines both.
 */
package lansaren.ember.algorithm.pack.xor.lp;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;

import java.util.List;

public class ExchangeInfo {

    /**
     * Kept in step with exchangeId: each of the two setters recomputes the other field through
     * AlphanumericCodec.
     */
    private String          exchangeName;
    @Optional
    private String          lansarenVendorId;
    @Optional
    @Alphanumeric
    private long            exchangeId;
    @Optional private boolean acceptsQuoteId = false;
    /**
     * Null when no definitions were given, so every lookup misses; isOrderSupported then allows
     * the order, while the execution resolvers find no TIF.
     */
    @Optional
    private OrderTypeDefinition []  orderTypeDefinitions;
    @Optional
    private boolean local;


    /**
     * Leaves the name null and the id zero until a setter is called.
     */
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
     * The varargs array is stored as given; calling with no definitions stores an empty array, so
     * every lookup misses.
     */
    public ExchangeInfo(String exchangeName, boolean acceptsQuoteId, boolean local, OrderTypeDefinition ... orderTypeDefinitions) {
        setExchangeName(exchangeName);
        setAcceptsQuoteId(acceptsQuoteId);
        setLocal(local);
        this.orderTypeDefinitions = orderTypeDefinitions;
    }

    public String           getExchangeName() {
        return exchangeName;
    }

    public void             setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
        // Recomputes the id from the name so getExchangeId matches it; setExchangeId does the
        // reverse.
        this.exchangeId = AlphanumericCodec.encode(exchangeName);
    }

    public String           getLansarenVendorId() {
        return lansarenVendorId;
    }

    public void setLansarenVendorId(String lansarenVendorId) {
        this.lansarenVendorId = lansarenVendorId;
    }

    public void             setExchangeId(@Alphanumeric long exchangeId) {
        this.exchangeId = exchangeId;
        this.exchangeName = AlphanumericCodec.decode(exchangeId);
    }

    public long             getExchangeId() {
        return exchangeId;
    }

    public void             setOrderTypeDefinitions(List<OrderTypeDefinition> orderTypeDefinitions) {
        // A null list throws NullPointerException here; the contents go into a fresh array, so
        // later changes to the list do not reach this object.
        this.orderTypeDefinitions = orderTypeDefinitions.toArray(new OrderTypeDefinition[orderTypeDefinitions.size()]);
    }

    /**
     * Linear scan that returns the first definition whose order type matches; null when there are
     * no definitions or none match.
     */
    public OrderTypeDefinition getOrderTypeDefinition (OrderType orderType) {
        if (this.orderTypeDefinitions != null) {
            for (OrderTypeDefinition orderTypeDefinition : this.orderTypeDefinitions) {
                if (orderTypeDefinition.getOrderType() == orderType) {
                    return orderTypeDefinition;
                }
            }
        }
        return null;
    }

    public boolean isOrderSupported (OrderType orderType, TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(orderType);
        // An order type with no definition counts as supported with any TIF.
        if (orderTypeDefinition == null) {
            return true;
        }
        else {
            return orderTypeDefinition.isTimeInForceSupported(timeInForce);
        }
    }

    public  boolean isOrderSupportedInSmartMode (OrderType orderType, TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(orderType);
        // Unlike isOrderSupported, a missing definition means unsupported here.
        if (orderTypeDefinition == null) {
            return false;
        }
        else {
            return orderTypeDefinition.isTimeInForceSupported(timeInForce);
        }
    }

    public boolean          isAcceptsQuoteId() {
        return acceptsQuoteId;
    }

    public void             setAcceptsQuoteId(boolean acceptsQuoteId) {
        this.acceptsQuoteId = acceptsQuoteId;
    }

    public boolean          isLocal() {
        return local;
    }

    public void             setLocal(boolean local) {
        this.local = local;
    }

    /**
     *  Checks if the given combination of OrderType and TimeInForce can be handled by this LP
     * @param orderType
     * @param timeInForce
     * @return
     */
    public boolean          isSupportForExecution(OrderType orderType, TimeInForce timeInForce) {
        // Market orders pass if either a market TIF or a market-as-limit TIF can be chosen; limit
        // orders pass if the requested TIF maps to one; any other order type is rejected.
        if (orderType == OrderType.MARKET) {
            TimeInForce calculatedTIF = getTimeInForceForMarketOrderExecution();
            if (calculatedTIF == null) {
                calculatedTIF = getTimeInForceForMarketAsLimitOrderExecution();
            }
            if (calculatedTIF != null) {
                return true;
            }
        }
        else if (orderType == OrderType.LIMIT) {
            if (getTimeInForceForLimitOrderExecution(timeInForce) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns execution TIF for Market order using TIFs supported by this LP
     * @return
     */
    public  TimeInForce     getTimeInForceForMarketOrderExecution() {
        // Tries the TIFs in the order IOC, FOK, GTC and returns the first one the MARKET
        // definition allows, e.g. a definition allowing FOK and GTC yields FOK.
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition (OrderType.MARKET);
        if (orderTypeDefinition != null) {
            if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
                return TimeInForce.IMMEDIATE_OR_CANCEL;
            }
            if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
                return TimeInForce.FILL_OR_KILL;
            }
            if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.GOOD_TILL_CANCEL)) {
                return TimeInForce.GOOD_TILL_CANCEL;
            }
        }
        return null;
    }

    /**
     * Returns execution TIF for Market-As-Limit order using TIFs supported by this LP
     * @return
     */
    public  TimeInForce     getTimeInForceForMarketAsLimitOrderExecution() {
        // Reads the LIMIT definition and tries only the immediate TIFs, IOC then FOK, so a LIMIT
        // definition allowing only GTC and DAY yields null.
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition (OrderType.LIMIT);
        if (orderTypeDefinition == null) {
            return null;
        }
        if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
            return TimeInForce.IMMEDIATE_OR_CANCEL;
        }
        if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
            return TimeInForce.FILL_OR_KILL;
        }
        return null;
    }

    /**
     * Returns execution TIF for Limit order using TIFs supported by this LP
     * @param tif specified by the user for the Limit order
     * @return
     */
    public  TimeInForce     getTimeInForceForLimitOrderExecution(TimeInForce tif) {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);
        if (orderTypeDefinition != null) {
            // A requested IOC falls back to FOK and a requested GTC falls back to DAY; any other
            // requested TIF, or null, yields null. Example: requesting GTC with a definition that
            // allows only DAY returns DAY.
            if (tif == TimeInForce.IMMEDIATE_OR_CANCEL) {
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
                    return TimeInForce.IMMEDIATE_OR_CANCEL;
                }
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
                    return TimeInForce.FILL_OR_KILL;
                }
            }
            else if (tif == TimeInForce.GOOD_TILL_CANCEL) {
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.GOOD_TILL_CANCEL)) {
                    return TimeInForce.GOOD_TILL_CANCEL;
                }
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.DAY)) {
                    return TimeInForce.DAY;
                }
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        // Null when the default constructor was used and no name was set.
        return exchangeName;
    }

    /**
     * Pairs an order type with a bit mask of allowed TIFs, one bit per TimeInForce ordinal.
     */
    public static class OrderTypeDefinition {

        private OrderType   orderType;
        /**
         * Bit n set means the TIF with ordinal n is allowed; -1 sets every bit, so every TIF
         * passes.
         */
        private long      timeInForces;

        public OrderTypeDefinition () {
        }

        /**
         * Passing no TIFs gives an empty mask, so nothing is supported; passing an explicit null
         * array allows every TIF.
         */
        public OrderTypeDefinition(OrderType orderType, TimeInForce ... timeInForces) {
            setOrderType(orderType);
            setTimeInForces(timeInForces);
        }

        public OrderType getOrderType() {
            return orderType;
        }

        public void setOrderType(OrderType orderType) {
            this.orderType = orderType;
        }

        // null means all TIFs are supported
        private void setTimeInForces(TimeInForce[] timeInForces) {
            if (timeInForces == null) {
                this.timeInForces = -1;
            }
            else {
                // Starts from zero and ORs in one bit per TIF, so duplicates set the same bit
                // again. E.g. TIFs with ordinals 1 and 3 give 0b1010 = 10.
                this.timeInForces = 0;
                for (int i = 0; i < timeInForces.length; i++) {
                    this.timeInForces |= 1 << timeInForces[i].ordinal();
                }
            }
        }

        /**
         * Same mask rules as the array overload: a null list allows every TIF and an empty list
         * allows none.
         */
        public void setTimeInForces (List<TimeInForce> timeInForces) {
            if (timeInForces == null) {
                this.timeInForces = -1;
            }
            else {
                this.timeInForces = 0;
                for (int i = 0; i < timeInForces.size(); i++) {
                    this.timeInForces |= 1 << timeInForces.get(i).ordinal();
                }
            }
        }

        public boolean  isTimeInForceSupported(TimeInForce timeInForce) {
            // Checked only when assertions are enabled; without them a null argument throws
            // NullPointerException at ordinal().
            assert timeInForce != null;
            return (this.timeInForces & (1 << timeInForce.ordinal())) != 0;
        }

        @Override
        public String toString() {
            AsciiStringBuilder result = new AsciiStringBuilder();
            result.append(orderType).append(' ');
            boolean needComma = false;
            // Walks the TIFs in enum declaration order and writes the supported ones separated by
            // commas, with no comma before the first.
            for (TimeInForce tif : TimeInForce.values()) {
                if (isTimeInForceSupported(tif)) {
                    if (needComma) {
                        result.append(',');
                    }
                    else {
                        needComma = true;
                    }
                    result.append(tif);
                }
            }
            return result.toString();
        }
    }
}
