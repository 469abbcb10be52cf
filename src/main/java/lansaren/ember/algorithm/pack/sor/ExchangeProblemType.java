/*
 * Names per-exchange problem reasons. ExecutionPlan stores each one as bit 1 << ordinal(), so
 * reordering the constants changes the stored flags.
 */
package lansaren.ember.algorithm.pack.sor;

/** Pre-defined problem types */
public enum ExchangeProblemType {
    NoMarketData,
    StaleMarketData,
    ExcludedByUser,
    UndefinedSymbol,
    RecentOrderRejection,
    OrderTypeUnsupportedByExchange,
    NotEnoughBalance, MinOrderSize
}
