// Stand-in for the tick database's universal market data format: the base of entries that quote a price (decimals are NULL when unset).
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.QuoteSide;

/**
 * Keeps a price entry's price, size, side, quote and participant ids and order count; detachTexts
 * makes clones hold both ids as Strings, and toString skips NULL decimals, null fields and an
 * unset count.
 */
public abstract class BasePriceEntry extends BaseEntry implements BasePriceEntryInterface {
    private long price = Decimal64Utils.NULL;
    private long size = Decimal64Utils.NULL;
    private QuoteSide side;
    private CharSequence quoteId;
    private CharSequence participantId;
    private long numberOfOrders = Long.MIN_VALUE;

    @Override
    public long getPrice() {
        return price;
    }

    @Override
    public void setPrice(long price) {
        this.price = price;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public QuoteSide getSide() {
        return side;
    }

    public void setSide(QuoteSide side) {
        this.side = side;
    }

    /** The id as set (a text buffer set here stays the same object). */
    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(CharSequence quoteId) {
        this.quoteId = quoteId;
    }

    @Override
    public CharSequence getParticipantId() {
        return participantId;
    }

    public void setNumberOfOrders(long numberOfOrders) {
        this.numberOfOrders = numberOfOrders;
    }

    @Override
    protected void detachTexts() {
        quoteId = text(quoteId);
        participantId = text(participantId);
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "side", side);
        appendDecimal(str, "price", price);
        appendDecimal(str, "size", size);
        append(str, "quoteId", quoteId);
        append(str, "participantId", participantId);
        if (numberOfOrders != Long.MIN_VALUE)
            append(str, "numberOfOrders", numberOfOrders);
    }
}
