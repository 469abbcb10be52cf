// Stand-in for the execution server's algorithm API: the market data an algorithm subscribes to (the runner's config).
package lansaren.ember.service.algorithm;

import java.util.List;

public class MarketSubscription {
    private List<String> streams = List.of();
    private List<String> symbols = List.of();

    public List<String> getStreams() {
        return streams;
    }

    public void setStreams(List<String> streams) {
        this.streams = streams;
    }

    /** The subscribed symbols; empty means all. */
    public List<String> getSymbols() {
        return symbols;
    }

    public void setSymbols(List<String> symbols) {
        this.symbols = symbols;
    }
}
