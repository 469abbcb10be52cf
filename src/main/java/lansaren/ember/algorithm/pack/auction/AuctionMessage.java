/*
 * Carries an auction's mid market price as an instrument message. The schema annotations describe
 * its single field, stored with DECIMAL64 encoding and typed as a float, for publishing through
 * the algorithm.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.SchemaDataType;
import lansaren.timebase.api.SchemaElement;
import lansaren.timebase.api.SchemaType;

@SchemaElement(
    name = "lansaren.ember.algorithm.pack.auction.AuctionMessage",
    title = "Auction Message"
)
public class AuctionMessage extends InstrumentMessage {

    /**
     * Decimal64Utils.NULL marks an unset price. hasMidMarketPrice compares against it, so setting
     * that value reads as no price.
     */
    @Decimal
    protected long midMarketPrice = Decimal64Utils.NULL;

    @Decimal
    @SchemaType(
        encoding = "DECIMAL64",
        dataType = SchemaDataType.FLOAT
    )
    @SchemaElement
    public long getMidMarketPrice() {
        return this.midMarketPrice;
    }

    public void setMidMarketPrice(@Decimal long value) {
        this.midMarketPrice = value;
    }

    public boolean hasMidMarketPrice() {
        // Compares raw bits with the NULL constant rather than decimal equality, so only that
        // exact encoding reads as absent.
        return this.midMarketPrice != Decimal64Utils.NULL;
    }

    @Override
    public String toString() {
        return super.toString() + ", midMarketPrice: " + Decimal64Utils.toString(this.midMarketPrice);
    }
}
