/*
 * A serializable routing limit rule for a trader or trader group, described for the TimeBase
 * schema. It caps buy and sell quantity, percent and absolute price spread, the number of active
 * external orders, and names an exchange code. Unset limits keep sentinels: Decimal64Utils.NULL
 * for quantities and -1 for spreads and the order count. clone builds the copy with createInstance
 * and fills it through copyTo. toString writes JSON-like text that omits unset limits and prints
 * ALL for a missing trader or group.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.timebase.api.SchemaDataType;
import lansaren.timebase.api.SchemaElement;
import lansaren.timebase.api.SchemaType;

@SchemaElement(
        name = "lansaren.ember.algorithm.pack.nor.RoutingRule",
        title = "Routing Rule"
)
public class RoutingRule implements java.io.Serializable {

    public static final String CLASS_NAME = RoutingRule.class.getName();

    /**
     * Printed by toString in place of a null trader or trader group.
     */
    private static final String ALL = "ALL";

    protected CharSequence trader;
    protected CharSequence traderGroup;
    @Decimal
    protected long maxSellQuantity = Decimal64Utils.NULL;
    @Decimal
    protected long maxBuyQuantity = Decimal64Utils.NULL;
    /**
     * Both spreads default to -1; toString skips any negative value and prints zero.
     */
    protected double maxPriceSpread = -1; // percent
    protected double maxAbsolutePriceSpread = -1;
    protected int maxExternalOrders = -1;
    /**
     * Holds an alphanumeric-encoded exchange code, as the schema encoding declares, and toString
     * decodes it for display.
     */
    protected long exchangeId = Long.MIN_VALUE;

    @SchemaElement(
            title = "Trader",
            description = "Trader"
    )
    public CharSequence getTrader() {
        return trader;
    }

    public void setTrader(CharSequence trader) {
        this.trader = trader;
    }

    @SchemaElement(
            title = "Trader Group",
            description = "Trader Group"
    )
    public CharSequence getTraderGroup() {
        return traderGroup;
    }

    public void setTraderGroup(CharSequence traderGroup) {
        this.traderGroup = traderGroup;
    }

    @SchemaElement(
            title = "Sell Quantity",
            description = "Maximum Sell Quantity"
    )
    @SchemaType(encoding = "DECIMAL64", dataType = SchemaDataType.FLOAT)
    @Decimal
    public long getMaxSellQuantity() {
        return maxSellQuantity;
    }

    public void setMaxSellQuantity(@Decimal long maxSellQuantity) {
        this.maxSellQuantity = maxSellQuantity;
    }

    @SchemaElement(
            title = "Buy Quantity",
            description = "Maximum Buy Quantity"
    )
    @SchemaType(encoding = "DECIMAL64", dataType = SchemaDataType.FLOAT)
    @Decimal
    public long getMaxBuyQuantity() {
        return maxBuyQuantity;
    }

    public void setMaxBuyQuantity(@Decimal long maxBuyQuantity) {
        this.maxBuyQuantity = maxBuyQuantity;
    }

    @SchemaElement(
            title = "Percent Price Spread",
            description = "Maximum Percent Price Spread"
    )
    public double getMaxPriceSpread() {
        return maxPriceSpread;
    }

    public void setMaxPriceSpread(double maxPriceSpread) {
        this.maxPriceSpread = maxPriceSpread;
    }

    @SchemaElement(
            title = "Absolute Price Spread",
            description = "Maximum Absolute Price Spread"
    )
    public double getMaxAbsolutePriceSpread() {
        return maxAbsolutePriceSpread;
    }

    public void setMaxAbsolutePriceSpread(double maxAbsolutePriceSpread) {
        this.maxAbsolutePriceSpread = maxAbsolutePriceSpread;
    }

    @SchemaElement(
            title = "Maximum Orders Placed",
            description = "Maximum Number of Active External Orders"
    )
    public int getMaxExternalOrders() {
        return maxExternalOrders;
    }

    public void setMaxExternalOrders(int maxExternalOrders) {
        this.maxExternalOrders = maxExternalOrders;
    }

    @SchemaElement(title = "Exchange Code")
    @SchemaType(encoding = "ALPHANUMERIC(10)", dataType = SchemaDataType.VARCHAR)
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        this.exchangeId = value;
    }

    protected RoutingRule createInstance() {
        // clone obtains its new object from this method, so a subclass can override it to get
        // copies of its own type.
        return new RoutingRule();
    }

    @Override
    public RoutingRule clone() {
        RoutingRule rule = createInstance();
        copyTo(rule);
        return rule;
    }

    public void copyTo(RoutingRule rule) {
        // Only the fields declared here are copied, so a subclass's extra fields need copying of
        // their own.
        rule.setTrader(CharSequenceUtil.toString(trader));
        rule.setTraderGroup(CharSequenceUtil.toString(traderGroup));
        rule.setMaxBuyQuantity(maxBuyQuantity);
        rule.setMaxSellQuantity(maxSellQuantity);
        rule.setMaxPriceSpread(maxPriceSpread);
        rule.setMaxAbsolutePriceSpread(maxAbsolutePriceSpread);
        rule.setMaxExternalOrders(maxExternalOrders);
        rule.setExchangeId(exchangeId);
    }

    @Override
    public String toString() {
        return toString(new StringBuilder()).toString();
    }

    /**
     * Appends to the given builder and returns it. With a null trader and group and a buy cap of
     * 100, the output reads: { "$type": "RoutingRule", "trader": ALL, "traderGroup": ALL,
     * "exchangeId": …, "maxBuyQuantity": 100}.
     */
    public StringBuilder toString(StringBuilder builder) {
        builder.append("{ \"$type\":  \"RoutingRule\"");
        builder.append(", \"trader\": ").append(trader == null ? ALL : trader);
        builder.append(", \"traderGroup\": ").append(traderGroup == null ? ALL : traderGroup);
        builder.append(", \"exchangeId\": ").append(AlphanumericCodec.decode(exchangeId));
        // Quantity limits are written only when they are not NaN.
        if (!Decimal64Utils.isNaN(maxSellQuantity)) {
            builder.append(", \"maxSellQuantity\": ").append(Decimal64Utils.toString(maxSellQuantity));
        }
        if (!Decimal64Utils.isNaN(maxBuyQuantity)) {
            builder.append(", \"maxBuyQuantity\": ").append(Decimal64Utils.toString(maxBuyQuantity));
        }
        if (maxPriceSpread >= 0) {
            builder.append(", \"maxPriceSpread\": ").append(maxPriceSpread);
        }
        if (maxAbsolutePriceSpread >= 0) {
            builder.append(", \"maxAbsolutePriceSpread\": ").append(maxAbsolutePriceSpread);
        }
        // A negative count means no limit is set and is left out; zero is still printed.
        if (maxExternalOrders >= 0) {
            builder.append(", \"maxExternalOrders\": ").append(maxExternalOrders);
        }
        builder.append("}");
        return builder;
    }
}
