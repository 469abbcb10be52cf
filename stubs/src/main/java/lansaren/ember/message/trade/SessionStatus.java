// Stand-in for the execution server's trade message API: venue session status.
package lansaren.ember.message.trade;

public enum SessionStatus {
    CONNECTED, DISCONNECTED
}
