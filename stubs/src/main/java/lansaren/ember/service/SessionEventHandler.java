// Stand-in for the execution server's service API: receives the connection state of trading sessions.
package lansaren.ember.service;

import lansaren.ember.message.trade.SessionStatusEvent;

public interface SessionEventHandler {
    void onSessionStatusEvent(SessionStatusEvent event);
}
