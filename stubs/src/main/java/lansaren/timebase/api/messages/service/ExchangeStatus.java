// Stand-in for the tick database's service messages: the trading state of an exchange.
package lansaren.timebase.api.messages.service;

public enum ExchangeStatus {
    OPEN, HALTED, CLOSED
}
