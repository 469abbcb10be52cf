// Stand-in for the maker's order book library (quoteflow): which entries give a quote its participant id: all (SAVE_ALWAYS, the default) or snapshot entries only.
package lansaren.quoteflow.orderbook;

public enum ParticipantIdDecisionMode {
    SAVE_ALWAYS, SAVE_FROM_SNAPSHOT
}
