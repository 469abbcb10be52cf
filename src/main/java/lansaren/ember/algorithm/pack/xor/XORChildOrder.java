/*
 * Child order that remembers which quote it was sent against: the quote id sits in a reusable
 * ASCII buffer next to a targeted flag and a quote update time. copyFrom fills these from a
 * new-order request, and clear resets them along with the base state so the instance carries no
 * quote data into its next use.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.service.algorithm.ChildOrder;

import rtmath.containers.BinaryAsciiString;

public class XORChildOrder extends ChildOrder<XOROrder> {

    private final BinaryAsciiString quoteId = new BinaryAsciiString();
    private boolean quoteTargeted = false;
    private long quoteUpdateTime = 0;

    public CharSequence getQuoteId() {
        // An empty buffer reads back as null, so passing null to setQuoteId makes getQuoteId
        // return null.
        return quoteId.isEmpty() ? null : quoteId;
    }

    public void setQuoteId(CharSequence quoteId, boolean quoteTargeted) {
        if ( quoteId == null )
            this.quoteId.clear();
        else
            this.quoteId.assign(quoteId);

        // The targeted flag is stored even when the id is cleared.
        this.quoteTargeted = quoteTargeted;
    }

    public boolean isQuoteTargeted() {
        return quoteTargeted;
    }

    public long getQuoteUpdateTime() {
        return quoteUpdateTime;
    }

    public void setQuoteUpdateTime(long updateTime) {
        this.quoteUpdateTime = updateTime;
    }

    @Decimal
    public long getUnexecutedQuantity() {
        // Decimal64 arithmetic: working 100 and executed 30 gives 70.
        return Decimal64Utils.subtract(getWorkingQuantity(), getTotalExecutedQuantity());
    }

    @Override
    public void clear() {
        super.clear();
        this.quoteId.clear();
        this.quoteTargeted = false;
        this.quoteUpdateTime = 0;
    }

    @Override
    public void copyFrom(final OrderNewRequest request) {
        super.copyFrom(request);
        // The targeted flag follows hasQuoteId on the request.
        setQuoteId(request.getQuoteId(), request.hasQuoteId());
    }
}
