/*
 * A child order that also records the quote id it was sent against, kept in a reusable
 * BinaryAsciiString where empty means none.
 */
package lansaren.ember.algorithm.pack.qor;

import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.service.algorithm.ChildOrder;

import rtmath.containers.BinaryAsciiString;

public class QORChildOrder extends ChildOrder<QOROrder> {

    private final BinaryAsciiString quoteId = new BinaryAsciiString();

    public CharSequence getQuoteId() {
        // An empty string is reported as null, so an empty quote id and no quote id look the same
        // to callers.
        return quoteId.isEmpty() ? null : quoteId;
    }

    public void setQuoteId(CharSequence quoteId) {
        if (quoteId == null) {
            this.quoteId.clear();
        } else {
            this.quoteId.assign(quoteId);
        }
    }

    @Override
    public void clear() {
        super.clear();

        // Cleared with the base state, so a reused child does not keep an earlier quote id.
        quoteId.clear();
    }

    @Override
    public void copyFrom(final OrderNewRequest request) {
        super.copyFrom(request);

        // Takes the quote id from the new request; a null id clears the stored value.
        setQuoteId(request.getQuoteId());
    }

    @Override
    public void onDeactivate(final OrderEvent finalEvent) {
        super.onDeactivate(finalEvent);
    }

}
