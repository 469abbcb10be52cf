/*
 * Builds ServiceAlgorithm instances from three settable properties: the service stream name and
 * two lists of security information, one for trading and one for market data. Each create call
 * wraps the current property values in a new ServiceAlgorithmSettings, passing the list references
 * as they stand rather than copies, and the fields stay null until their setters run.
 */
package lansaren.blotter.service.algorithm;

import lansaren.blotter.service.algorithm.model.SecurityInformation;
import lansaren.blotter.service.algorithm.settings.ServiceAlgorithmSettings;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.SystemAlgo;

import java.util.List;

@SystemAlgo
public class ServiceAlgorithmFactory extends AbstractAlgorithmFactory {

    private String serviceStreamName;
    private List<SecurityInformation> marketData;
    private List<SecurityInformation> trading;

    @Override
    public Algorithm create(AlgorithmContext context) {
        return new ServiceAlgorithm(context, createAlgorithmSettings());
    }

    private ServiceAlgorithmSettings createAlgorithmSettings(){
        // The settings constructor takes trading before market data, so the argument order here
        // differs from the field order above and must stay matched to that constructor.
        return new ServiceAlgorithmSettings(serviceStreamName, trading, marketData);
    }

    public String getServiceStreamName() {
        return serviceStreamName;
    }

    public void setServiceStreamName(String serviceStreamName) {
        this.serviceStreamName = serviceStreamName;
    }

    public List<SecurityInformation> getMarketData() {
        return marketData;
    }

    public void setMarketData(List<SecurityInformation> marketData) {
        this.marketData = marketData;
    }

    public List<SecurityInformation> getTrading() {
        return trading;
    }

    public void setTrading(List<SecurityInformation> trading) {
        this.trading = trading;
    }
}
