/*
 * Describes one exchange for order routing: its name and the matching alphanumeric id, an optional
 * symbol whitelist, and, per order type, the set of accepted times in force. The name and id
 * setters each derive the other field through AlphanumericCodec. Support checks look up the
 * OrderTypeDefinition for an order type and test its time-in-force bitmask. The getTimeInForceFor
 * methods pick a concrete time in force by a fixed preference order, and isSupportForExecution
 * builds on them.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;

import java.util.List;

public class ExchangeInfo {
    private String exchangeName;
    @Optional
    private String lansarenVendorId;
    @Optional @Alphanumeric
    private long exchangeId;
    @Optional
    private String [] symbols;
    @Optional
    private OrderTypeDefinition[] orderTypeDefinitions;
    @Optional
    private boolean acceptsQuoteId = false;
    @Optional
    private boolean local;
    
    /**
     * Leaves the name null and the id zero until a setter is called.
     */
    public ExchangeInfo() {}
    
    public ExchangeInfo(String exchangeName) {
        setExchangeName(exchangeName);
    }
    
    public ExchangeInfo(@Alphanumeric long exchangeId) {
        setExchangeId(exchangeId);
    }
    
    public ExchangeInfo(String exchangeName, List<OrderTypeDefinition> orderTypeDefinitions) {
        setExchangeName(exchangeName);
        setOrderTypeDefinitions(orderTypeDefinitions);
    }
    
    public ExchangeInfo(String exchangeName, boolean acceptsQuoteId, boolean local, OrderTypeDefinition... orderTypeDefinitions) {
        setExchangeName(exchangeName);
        setAcceptsQuoteId(acceptsQuoteId);
        setLocal(local);
        // The array is kept as passed, not copied, so later changes the caller makes to it are
        // seen here.
        this.orderTypeDefinitions = orderTypeDefinitions;
    }
    
    public ExchangeInfo(String exchangeName, String... symbols) {
        setExchangeName(exchangeName);
        // The symbols array is stored as given. Calling with no symbols gives an empty array,
        // which makes isSymbolSupported reject every symbol.
        this.symbols = symbols;
    }

    public String getExchangeName() {
        return this.exchangeName;
    }
    
    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
        this.exchangeId = AlphanumericCodec.encode(exchangeName);
    }
    
    public String getLansarenVendorId() {
        return this.lansarenVendorId;
    }
    
    public void setLansarenVendorId(String lansarenVendorId) {
        this.lansarenVendorId = lansarenVendorId;
    }    

    public void setExchangeId(@Alphanumeric long exchangeId) {
        this.exchangeId = exchangeId;
        this.exchangeName = AlphanumericCodec.decode(exchangeId);
    }
    
    public long getExchangeId() {
        return exchangeId;
    }
    
    public void setSymbols(List<String> symbols) {
        // A null list means no restriction; a non-null list is copied into a new array.
        this.symbols = symbols == null ? null : symbols.toArray(new String[symbols.size()]);
    }
    
    public boolean isSymbolSupported(CharSequence symbol) {
        // With no whitelist every symbol is accepted; otherwise the symbol must equal one entry
        // exactly.
        if (symbols == null)
            return true;
        
        for (String s : symbols)
            if (CharSequenceUtil.equals(s, symbol))
                return true;

        return false;
    }
    
    public void setOrderTypeDefinitions(List<OrderTypeDefinition> orderTypeDefinitions) {
        // The list must not be null; it is copied into an array, unlike in the varargs
        // constructor.
        this.orderTypeDefinitions = orderTypeDefinitions.toArray(new OrderTypeDefinition[orderTypeDefinitions.size()]);
    }
    
    public OrderTypeDefinition getOrderTypeDefinition(OrderType orderType) {
        if (orderTypeDefinitions != null) {
            for (OrderTypeDefinition orderTypeDefinition : orderTypeDefinitions) {
                // If several definitions share an order type, the first one wins.
                if (orderTypeDefinition.getOrderType() == orderType)
                return orderTypeDefinition;
            }
        }
        
        return null;
    }
    
    public boolean isOrderSupported(OrderType orderType, TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(orderType);
        
        // An order type with no definition counts as supported here, while
        // isOrderSupportedInSmartMode treats it as unsupported; otherwise both defer to the
        // definition's time-in-force mask.
        if (orderTypeDefinition == null)
            return true;

        return orderTypeDefinition.isTimeInForceSupported(timeInForce);
    }
    
    public boolean isOrderSupportedInSmartMode(OrderType orderType, TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(orderType);
        
        if (orderTypeDefinition == null)
            return false;

        return orderTypeDefinition.isTimeInForceSupported(timeInForce);
    }

    public boolean isAcceptsQuoteId() {
        return acceptsQuoteId;
    }

    public void setAcceptsQuoteId(boolean acceptsQuoteId) {
        this.acceptsQuoteId = acceptsQuoteId;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
    
    /**
     * Checks if order placement for the given details is supported by LP.
     */
    public boolean isSupportForExecution(OrderType orderType, TimeInForce timeInForce) {
        // A market order is executable if the MARKET definition allows IOC, FOK or GTC, or else if
        // the LIMIT definition allows IOC or FOK so it can be sent as a limit order. A limit order
        // needs the requested time in force to map to one the LIMIT definition allows, so a limit
        // request with FOK or DAY always gives false. Other order types give false, and so does
        // any type without a definition.
        if (orderType == OrderType.MARKET) {
            TimeInForce calculatedTIF = getTimeInForceForMarketOrderExecution();
            if (calculatedTIF == null)
                calculatedTIF = getTimeInForceForMarketAsLimitOrderExecution();
            if (calculatedTIF != null)
                return true;   
        } else if (orderType == OrderType.LIMIT) {
            if (getTimeInForceForLimitOrderExecution(timeInForce) != null)
                return true;
        }

        return false;
    }
    
    /**
     * The method will return:
     * <li> null: if none of IOC, FOK or GTC placement of market order is supported.
     * <li> timeInForce: which should be used to place market order (IOC preferred, then FOK, then GTC).
     */
    public TimeInForce getTimeInForceForMarketOrderExecution() {
        // Without a MARKET definition this returns null even if limit orders could stand in;
        // isSupportForExecution falls back to getTimeInForceForMarketAsLimitOrderExecution for
        // that case.
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.MARKET);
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
     * Returns IOC or FOK time in force of a limit order which can be used to execute a market order,
     * or null if neither is supported.
     */
    public TimeInForce getTimeInForceForMarketAsLimitOrderExecution() {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);
        if (orderTypeDefinition == null)
            return null;

        // Unlike the market path, GTC and DAY are never returned here.
        if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL)) {
            return TimeInForce.IMMEDIATE_OR_CANCEL;
        } else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL)) {
            return TimeInForce.FILL_OR_KILL;
        }
        
        return null;
    }
    
    /**
     * The method will return:
     * <li> null: if no suitable time in force of limit order is supported 
     *      or if time in force other than IOC or GTC specified.
     * <li> timeInForce: which should be used to place limit order (IOC or FOK for IOC, GTC or DAY for GTC). 
     */
    public TimeInForce getTimeInForceForLimitOrderExecution(TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);

        if (orderTypeDefinition != null) {
            // For example, a requested IOC on an exchange whose LIMIT definition lists only FOK
            // and GTC returns FOK, and a requested GTC on one listing only DAY returns DAY.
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
                }
            }
        }
        
        return null;
    }

    public static class OrderTypeDefinition {
        private OrderType orderType;
        /**
         * A bitmask of supported times in force, with bit n set for the value whose ordinal is n.
         * A value of -1 sets every bit, meaning all are supported, and 0 means none. The
         * no-argument constructor leaves it at 0.
         */
        private long timeInForces;

        public OrderTypeDefinition() {}
        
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

        private void setTimeInForces(TimeInForce[] timeInForces) {
            if (timeInForces == null) {
                // A null array marks every time in force as supported, while an empty array or an
                // empty list marks none.
                this.timeInForces = -1;
            } else {
                this.timeInForces = 0;
                for(int i = 0; i < timeInForces.length; i++)
                    this.timeInForces |= (1 << timeInForces[i].ordinal());
            }
        }
        
        public void setTimeInForces(List<TimeInForce> timeInForces) {
            if (timeInForces == null) {
                this.timeInForces = -1;
            } else {
                this.timeInForces = 0;
                for(int i = 0; i < timeInForces.size(); i++)
                    this.timeInForces |= (1 << timeInForces.get(i).ordinal());
            }
        }
        
        public boolean isTimeInForceSupported(TimeInForce timeInForce) {
            // The argument must not be null; with assertions disabled, a null fails with a
            // NullPointerException on ordinal().
            assert(timeInForce != null);
            return (timeInForces & (1 << timeInForce.ordinal())) != 0;
        }
        
        @Override
        public String toString() {
            AsciiStringBuilder result = new AsciiStringBuilder();
            result.append(orderType).append(' ');
            boolean needComma = false;
            // Prints the order type, a space, then the supported values separated by commas in
            // enum declaration order; with a mask of -1, every value appears.
            for (TimeInForce tif: TimeInForce.values()) {
                if (isTimeInForceSupported(tif)) {
                    if (needComma)
                        result.append(',');
                    else
                        needComma = true;

                    result.append(tif);
                }
            }
            return result.toString();
        }
    }
    
    @Override
    public String toString() {
        // This is null when neither a name nor an id was set.
        return exchangeName;
    }

}
