// Stand-in for the tick database's service messages: the state of a feed's connection.
package lansaren.timebase.api.messages.service;

public enum ConnectionStatus {
    CONNECTED, DISCONNECTED
}
