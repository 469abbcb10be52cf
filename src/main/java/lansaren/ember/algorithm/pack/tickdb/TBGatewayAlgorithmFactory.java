/*
 * Collects the requests stream, events stream and destination name from configuration and passes
 * them, with the context, to each new TBGatewayAlgorithm.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class TBGatewayAlgorithmFactory extends AbstractAlgorithmFactory {
    private String requestsStream;
    private String eventsStream;
    private String destination;

    public void setRequestsStream(String requestsStream) {
        this.requestsStream = requestsStream;
    }

    public void setEventsStream(String eventsStream) {
        this.eventsStream = eventsStream;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Passes whatever the setters stored, null for any never set. The destination string is
     * encoded into a long id only inside the algorithm's constructor.
     */
    @Override
    public Algorithm create(AlgorithmContext context) {
        return new TBGatewayAlgorithm(context, requestsStream, eventsStream, destination);
    }
}
