// Stand-in for the tick database's universal market data format: a trade on an exchange (decimals are NULL when unset).
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.TradeType;

/**
 * Holds a trade's price, size, aggressor side, trade type, match id and order ids; detachTexts
 * makes clones hold the three ids as Strings, and toString skips NULL decimals and null fields.
 */
public class TradeEntry extends BaseEntry implements TradeEntryInfo {
    private long price = Decimal64Utils.NULL;
    private long size = Decimal64Utils.NULL;
    private AggressorSide side;
    private TradeType tradeType;
    private CharSequence matchId;
    private CharSequence buyerOrderId;
    private CharSequence sellerOrderId;

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** The aggressor's side. */
    public AggressorSide getSide() {
        return side;
    }

    public void setSide(AggressorSide side) {
        this.side = side;
    }

    public boolean hasSide() {
        return side != null;
    }

    public void setTradeType(TradeType tradeType) {
        this.tradeType = tradeType;
    }

    /** The id as set (a text buffer set here stays the same object); likewise the order ids. */
    public CharSequence getMatchId() {
        return matchId;
    }

    public void setMatchId(CharSequence matchId) {
        this.matchId = matchId;
    }

    public boolean hasMatchId() {
        return matchId != null;
    }

    public CharSequence getBuyerOrderId() {
        return buyerOrderId;
    }

    public void setBuyerOrderId(CharSequence buyerOrderId) {
        this.buyerOrderId = buyerOrderId;
    }

    public CharSequence getSellerOrderId() {
        return sellerOrderId;
    }

    public void setSellerOrderId(CharSequence sellerOrderId) {
        this.sellerOrderId = sellerOrderId;
    }

    @Override
    protected void detachTexts() {
        matchId = text(matchId);
        buyerOrderId = text(buyerOrderId);
        sellerOrderId = text(sellerOrderId);
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        appendDecimal(str, "price", price);
        appendDecimal(str, "size", size);
        append(str, "side", side);
        append(str, "tradeType", tradeType);
        append(str, "matchId", matchId);
        append(str, "buyerOrderId", buyerOrderId);
        append(str, "sellerOrderId", sellerOrderId);
    }
}
