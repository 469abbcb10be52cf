/*
 * Collects the requests and events stream keys from configuration and passes them, with the
 * context, to each new TBConnectorAlgorithm.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class TBConnectorAlgorithmFactory extends AbstractAlgorithmFactory {
    private String requestsStream;
    private String eventsStream;

    public void setRequestsStream(String requestsStream) {
        this.requestsStream = requestsStream;
    }

    public void setEventsStream(String eventsStream) {
        this.eventsStream = eventsStream;
    }

    /**
     * Passes null for any stream whose setter was never called, and builds a new algorithm on
     * every call.
     */
    @Override
    public Algorithm create(AlgorithmContext context) {
        return new TBConnectorAlgorithm(context, requestsStream, eventsStream);
    }
}
