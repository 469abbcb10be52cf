/*
 * Extends per-exchange order constraints with two SOR flags and with rules that map a requested
 * order type and time in force onto ones the exchange supports. Each mapping looks up the
 * exchange's definition for an order type and walks a fixed preference list of time-in-force
 * values. It returns the first supported value, or null. isSupportForExecution combines these
 * lookups. Market orders fall back from market time-in-force values to limit ones, and limit
 * orders use the mapping for the requested time in force.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.algorithm.util.ExchangeInfo;

import java.util.Arrays;
import java.util.List;

public class SORExchangeInfo extends ExchangeInfo {

    @Optional
    private boolean skipBalanceCheck;

    /**
     * Explicitly false by default, the same as skipBalanceCheck's implicit default.
     */
    @Optional
    private boolean aggressiveOrdersOnly = false;

    public SORExchangeInfo() {
    }

    public SORExchangeInfo(String exchangeName) {
        setExchangeName(exchangeName);
    }

    public SORExchangeInfo(String exchangeName, List<OrderTypeDefinition> orderTypeDefinitions) {
        setExchangeName(exchangeName);
        setOrderTypeDefinitions(orderTypeDefinitions);
    }

    public SORExchangeInfo(String exchangeName, OrderTypeDefinition... orderTypeDefinitions) {
        setExchangeName(exchangeName);
        setOrderTypeDefinitions(Arrays.asList(orderTypeDefinitions));
    }

    @Override
    public boolean isOrderSupported(OrderType orderType, TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition =  getOrderTypeDefinition(orderType);
        if (orderTypeDefinition == null) // null means full support (user didn't define info)
            return true;

        return orderTypeDefinition.isTimeInForceSupported(timeInForce);
    }

    public boolean isOrderSupportedInSmartMode(OrderType orderType, TimeInForce timeInForce) {
        OrderTypeDefinition orderTypeDefinition =  getOrderTypeDefinition(orderType);

        // Unlike isOrderSupported, an order type with no definition counts as unsupported here, so
        // smart mode needs an explicit definition for every order type it uses.
        if (orderTypeDefinition == null)
            return false;

        return orderTypeDefinition.isTimeInForceSupported(timeInForce);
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
     * Any order type other than MARKET or LIMIT returns false. So does a type whose mapping yields
     * no time in force.
     */
    public boolean isSupportForExecution(OrderType orderType, TimeInForce timeInForce) {
        if (orderType == OrderType.MARKET) {
            TimeInForce calculatedTIF = getTimeInForceForMarketOrderExecution();
            // For example, suppose the market definition supports none of IOC, FOK or GTC, but the
            // limit definition supports FOK. The first lookup is then null, the fallback gives
            // FOK, and the result is true.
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

    public TimeInForce getTimeInForceForMarketOrderExecution() {
        TimeInForce calculatedTIF = null;
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.MARKET);
        // The preference order is IOC, then FOK, then GTC. A market definition that supports only
        // DAY yields null.
        if (orderTypeDefinition != null) {
            if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL))
                calculatedTIF = TimeInForce.IMMEDIATE_OR_CANCEL;
            else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL))
                calculatedTIF = TimeInForce.FILL_OR_KILL;
            else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.GOOD_TILL_CANCEL))
                calculatedTIF = TimeInForce.GOOD_TILL_CANCEL;
        }

        return calculatedTIF;
    }

    public TimeInForce getTimeInForceForMarketAsLimitOrderExecution() {
        TimeInForce calculatedTIF = null;
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);
        // GTC is not a candidate here, only IOC and then FOK. A limit definition that supports
        // only GTC therefore returns null.
        if (orderTypeDefinition == null)
            return null;

        if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL))
            calculatedTIF = TimeInForce.IMMEDIATE_OR_CANCEL;
        else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL))
            calculatedTIF = TimeInForce.FILL_OR_KILL;

        return calculatedTIF;
    }

    public TimeInForce getTimeInForceForLimitOrderExecution(TimeInForce timeInForce) {
        TimeInForce calculatedTIF = null;
        OrderTypeDefinition orderTypeDefinition = getOrderTypeDefinition(OrderType.LIMIT);
        // A requested time in force other than IOC or GTC, such as DAY or FOK, maps to null even
        // when the exchange supports it.
        if (orderTypeDefinition != null) {
            //IOC: ioc otherwise fok; GTC: gtc otherwise day, otherwise ioc, otherwise fok
            if (timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL) {
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL))
                    calculatedTIF = TimeInForce.IMMEDIATE_OR_CANCEL;
                else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL))
                    calculatedTIF = TimeInForce.FILL_OR_KILL;
            } else if (timeInForce == TimeInForce.GOOD_TILL_CANCEL) {
                if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.GOOD_TILL_CANCEL))
                    calculatedTIF = TimeInForce.GOOD_TILL_CANCEL;
                else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.DAY))
                    calculatedTIF = TimeInForce.DAY;
                else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.IMMEDIATE_OR_CANCEL))
                    calculatedTIF = TimeInForce.IMMEDIATE_OR_CANCEL;
                else if (orderTypeDefinition.isTimeInForceSupported(TimeInForce.FILL_OR_KILL))
                    calculatedTIF = TimeInForce.FILL_OR_KILL;
            }
        }

        return calculatedTIF;
    }
}
