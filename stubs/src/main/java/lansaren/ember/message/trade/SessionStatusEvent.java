// Stand-in for the execution server's trade message API: a venue session status event.
package lansaren.ember.message.trade;

public interface SessionStatusEvent {

    long getSourceId();

    SessionStatus getStatus();

    long getTimestamp();
}
