package lansaren.blotter.service.algorithm.model;

import java.util.List;

/**
 * One configured security: its symbol and the exchanges (or destinations) it is available on, filled
 * from the configuration through the setters.
 */
public class SecurityInformation {

    private String symbol;
    private List<String> exchanges;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public List<String> getExchanges() {
        return exchanges;
    }

    public void setExchanges(List<String> exchanges) {
        this.exchanges = exchanges;
    }
}
