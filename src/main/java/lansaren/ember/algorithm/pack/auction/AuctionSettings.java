/*
 * Gives the schedule, stream key and midpoint parameters auction code reads.
 */
package lansaren.ember.algorithm.pack.auction;

import java.util.List;

public interface AuctionSettings {

    List<MidpointParameter> getMidpointParameters();

    String getAuctionStreamKey();

    AuctionSchedule getAuctionSchedule();
}
