/*
 * Keeps auto-routing rules per symbol and uses them to choose an exchange for an order. accept
 * takes RoutingRulesMessage instances and replaces the whole rule list of the message's symbol.
 * getRule scores that symbol's rules on trader and trader group and keeps the best one.
 * getDestination then checks that rule's quantity, price-spread and child-order limits, and
 * returns either the rule's exchange id or Long.MIN_VALUE when routing is refused. The rule map is
 * written by accept and read by the lookups, and this class does no locking around it.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.dfp.Decimal;
import lansaren.ember.message.trade.Side;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.util.collections.CharSequenceToObjectMap;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.function.Consumer;

import rtmath.containers.CharSequenceUtils;

import static lansaren.dfp.Decimal64Utils.abs;
import static lansaren.dfp.Decimal64Utils.fromDouble;
import static lansaren.dfp.Decimal64Utils.isGreater;
import static lansaren.dfp.Decimal64Utils.isNaN;
import static lansaren.dfp.Decimal64Utils.isPositive;
import static lansaren.dfp.Decimal64Utils.multiply;
import static lansaren.dfp.Decimal64Utils.subtract;

public class AutoRoutingProcessor implements Consumer<InstrumentMessage> {
    private final Log logger;

    /**
     * Keyed by symbol. A symbol's list is created when its first message arrives; later messages
     * clear and refill that same list.
     */
    private CharSequenceToObjectMap<ArrayList<RoutingRule>> routingRules = new CharSequenceToObjectMap<>();

    public AutoRoutingProcessor(Log logger) {
        this.logger = logger;
    }

    @Override
    public void accept(InstrumentMessage message) {
        if (message instanceof RoutingRulesMessage) {
            RoutingRulesMessage rulesMessage = (RoutingRulesMessage) message;

            logger.trace().append("Received routing rules: ").append(rulesMessage).commit();

            ArrayList<RoutingRule> symbolRules = getOrCreateRules(rulesMessage.getSymbol());
            // Clearing first makes each message a full replacement. A message with null rules
            // leaves the symbol with an empty list, so getRule then returns null for it.
            symbolRules.clear();
            ObjectArrayList<RoutingRule> rules = rulesMessage.getRules();
            if (rules != null) {
                int cnt = rules.size();
                for (int i = 0; i < cnt; i++) {
                    // Stores clones rather than the rule objects held by the message.
                    symbolRules.add(rules.get(i).clone());
                }
            }
        }
    }

    private ArrayList<RoutingRule> getOrCreateRules(CharSequence symbol) {
        ArrayList<RoutingRule> symbolRules = routingRules.get(symbol);
        if (symbolRules == null) {
            symbolRules = new ArrayList<>();
            // The key is stored as a String made from the symbol passed in, not as that
            // CharSequence itself.
            routingRules.put(symbol.toString(), symbolRules);
        }
        return symbolRules;
    }

    public RoutingRule getRule(NOROrder order) {
        RoutingRule bestMatch = null;
        // Starting at -1 means a rule that scores -1 (a mismatch) is never chosen. With the strict
        // comparison below, the earlier rule in the list wins a tie. The result is null when the
        // symbol has no rules or none of them match.
        int bestScore = -1;

        ArrayList<RoutingRule> symbolRules = routingRules.get(order.getSymbol());
        if (symbolRules != null) {
            int cnt = symbolRules.size();
            for (int i = 0; i < cnt; i++) {
                RoutingRule rule = symbolRules.get(i);
                int score = match(rule, order);
                if (score > bestScore) {
                    bestMatch = rule;
                    bestScore = score;
                }
            }
        }

        return bestMatch;
    }

    @Alphanumeric
    public long getDestination(NOROrder order, @Decimal long bestPrice, int childOrdersCount) {
        RoutingRule rule = getRule(order);
        if (rule == null) {
            logger.info().append("No matching auto-routing rule found for order: ").append(order).commit();
            return Long.MIN_VALUE;
        }

        long maxQuantity = getMaxQuantity(rule, order.getSide());
        // A NaN limit means no quantity limit. For example, a remaining quantity of 500 against a
        // limit of 300 is refused.
        if (!isNaN(maxQuantity) && isGreater(order.getRemainingQuantity(), maxQuantity)) {
            logger.warn().append("Order ").append(order.getWorkingOrderId()).append(" exceeds auto-routing quantity limit: ").appendDecimal64(maxQuantity).commit();
            return Long.MIN_VALUE;
        }

        double maxPriceSpread = rule.getMaxPriceSpread();
        double maxAbsolutePriceSpread = rule.getMaxAbsolutePriceSpread();
        // A negative spread setting turns that check off. Market orders skip both spread checks.
        if ((maxPriceSpread >= 0.0 || maxAbsolutePriceSpread >= 0.0) && !order.isMarketOrder()) {
            // A zero or negative best price is treated as an unknown market price.
            if (!isPositive(bestPrice)) {
                logger.warn().append("Cannot route order ").append(order.getWorkingOrderId()).append(" because market price is unknown for ").append(order.getSymbol()).commit();
                return Long.MIN_VALUE;
            }

            long priceDiff = abs(subtract(order.getLimitPrice(), bestPrice));
            if (maxPriceSpread >= 0.0) {
                // The spread is a percentage of the best price. For example, with bestPrice 100
                // and maxPriceSpread 2.0, fromDouble(0.02) gives an allowed difference of 2, so a
                // limit of 103 (difference 3) is refused.
                long maxPriceDiff = multiply(bestPrice, fromDouble(maxPriceSpread / 100.0));
                if (isGreater(priceDiff, maxPriceDiff)) {
                    logger.warn().append("Order ").append(order.getWorkingOrderId()).append(" exceeds auto-routing percent price spread limit").commit();
                    return Long.MIN_VALUE;
                }
            }

            if (maxAbsolutePriceSpread >= 0.0) {
                // Given in price units. When both limits are set, both must pass.
                long maxPriceDiff = fromDouble(maxAbsolutePriceSpread);
                if (isGreater(priceDiff, maxPriceDiff)) {
                    logger.warn().append("Order ").append(order.getWorkingOrderId()).append(" exceeds auto-routing absolute price spread limit").commit();
                    return Long.MIN_VALUE;
                }
            }
        }

        int maxOrdersCount = rule.getMaxExternalOrders();
        // A negative maximum means no limit, and a maximum of 0 refuses every order. For example,
        // with a maximum of 3, a fourth child order is refused once 3 already exist.
        if (maxOrdersCount >= 0 && childOrdersCount >= maxOrdersCount) {
            return Long.MIN_VALUE;
        }

        return rule.getExchangeId();
    }

    @Decimal
    private long getMaxQuantity(RoutingRule rule, Side side) {
        // Every side other than BUY uses the sell limit.
        return side == Side.BUY ? rule.getMaxBuyQuantity() : rule.getMaxSellQuantity();
    }

    /**
     * A null rule field acts as a wildcard (0), an equal field scores 1, and a different field
     * rules the rule out. The total is 2*trader + group, so a trader match outranks a group match:
     * trader only = 2, group only = 1, both = 3, neither set = 0.
     */
    private int match(RoutingRule rule, NOROrder order) {
        int score = match(rule.getTrader(), order.getTrader());
        if (score < 0) {
            return -1;
        }
        int totalScore = score;

        score = match(rule.getTraderGroup(), order.getTraderGroup());
        if (score < 0) {
            return -1;
        }
        totalScore = 2 * totalScore + score;

        return totalScore;
    }

    private int match(CharSequence ruleValue, CharSequence orderValue) {
        return ruleValue == null ? 0 : CharSequenceUtils.equals(ruleValue, orderValue) ? 1 : -1;
    }
}
