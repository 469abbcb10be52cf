/*
 * Holds the schedule's time zone and the auctions for all symbols, and filters that list by
 * symbol.
 */
package lansaren.ember.algorithm.pack.auction;

import lansaren.anvil.util.annotation.Required;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuctionSchedule {

    @Required
    protected ZoneId        zoneId;
    
    @Required
    protected List<AuctionInfo> auctions;

    public ZoneId getZoneId() { return this.zoneId; }

    public void setZoneId(ZoneId zoneId) { this.zoneId = zoneId; }

    public Set<String> getSymbols() { 
        // A new set is built on each call, so duplicate symbols collapse to one entry.
        Set<String> symbols = new HashSet<>();
        for (AuctionInfo auction : auctions) {
            symbols.add(auction.getSymbol());
        }
        return symbols;
    }

    public List<AuctionInfo> getAuctions() { return this.auctions; }

    public void setAuctions(List<AuctionInfo> auctions) { this.auctions = auctions; }

    public List<AuctionInfo> getAuctions(String symbol) {
        // A new list is built on each call, keeping schedule order, so it is empty when no entry
        // matches. AuctionMatcher's tie-break on equal start times relies on this order.
        ArrayList<AuctionInfo> dayAuctions = new ArrayList<AuctionInfo>();

        for (AuctionInfo auction : auctions) {
            if (auction.getSymbol().equals(symbol)) {
                dayAuctions.add(auction);
            }
        }
        return dayAuctions;
    }
}
