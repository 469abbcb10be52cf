/*
 * Carries the configuration one ServiceAlgorithm instance reads: the name of the output stream for
 * system messages and the trading and market-data security lists. The lists are stored and
 * returned as the same references passed in, with no copying, and are only set by the constructor.
 */
package lansaren.blotter.service.algorithm.settings;

import lansaren.blotter.service.algorithm.model.SecurityInformation;

import java.util.List;

public class ServiceAlgorithmSettings {

    private final String serviceStreamName;
    private List<SecurityInformation> trading;
    private List<SecurityInformation> marketData;

    public ServiceAlgorithmSettings(String serviceStreamName, List<SecurityInformation> trading, List<SecurityInformation> marketData) {
        this.serviceStreamName = serviceStreamName;
        this.trading = trading;
        this.marketData = marketData;
    }

    public String getServiceStreamName() {
        return serviceStreamName;
    }

    public List<SecurityInformation> getTradingSMI() {
        return trading;
    }

    public List<SecurityInformation> getMarketDataSMI() {
        return marketData;
    }
}
