// Stand-in for the tick database's trade model: the times in force (the same names as the server's).
package lansaren.timebase.api.messages.trade;

public enum TimeInForce {
    DAY, GOOD_TILL_CANCEL, IMMEDIATE_OR_CANCEL, FILL_OR_KILL, GOOD_TILL_DATE
}
