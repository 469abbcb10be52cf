/*
 * Holds the auction configuration, filled through setters, and serves it to the algorithm as its
 * AuctionSettings. create passes the factory itself as those settings, so the algorithm reads the
 * schedule, midpoint parameters and stream key straight from these fields.
 */
package lansaren.ember.algorithm.pack.auction;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.AlgorithmContext;

import java.util.List;

public class AuctionAlgorithmFactory extends AbstractAlgorithmFactory implements AuctionSettings {

    @Optional
    private List<MidpointParameter> midpointParameters;
    /**
     * If this is left unset, the algorithm opens no auction channel and publishAuction does
     * nothing.
     */
    @Optional
    private String auctionStreamKey;
    /**
     * The schedule's symbols decide which instruments get a matcher when the node becomes leader.
     */
    @Required
    private AuctionSchedule auctionSchedule;

    public AuctionAlgorithmFactory() {
        // All three order caches start at 4096 entries and client capacity at 16.
        setOrderCacheCapacity(4096);

        setMaxInactiveOrdersCacheSize(4096);
        setInitialActiveOrdersCacheSize(4096);

        setInitialClientsCapacity(16);
    }

    @Override
    public AuctionAlgorithm create(AlgorithmContext context) {
        return new AuctionAlgorithm(context, getCacheSettings(), this);
    }

    @Override
    public AuctionSchedule getAuctionSchedule() {
        return auctionSchedule;
    }

    public void setAuctionSchedule(AuctionSchedule auctionSchedule) {
        this.auctionSchedule = auctionSchedule;
    }

    @Override
    public List<MidpointParameter> getMidpointParameters() {
        return midpointParameters;
    }

    public void setMidpointParameters(List<MidpointParameter> midpointParameters) {
        this.midpointParameters = midpointParameters;
    }

    @Override
    public String getAuctionStreamKey() {
        return auctionStreamKey;
    }

    public void setAuctionStreamKey(String auctionStreamKey) {
        this.auctionStreamKey = auctionStreamKey;
    }
}
