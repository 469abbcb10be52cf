/*
 * An outbound child order with quoting state added: the current quote id and a Decimal64 quote
 * size. clear resets both along with the base state, so a reused instance keeps no quote data.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.service.algorithm.v2.order.OutboundChildOrder;

public class NORChildOrder extends OutboundChildOrder {

    private long currentQuoteId = 0;

    @Decimal
    private long quoteSize = Decimal64Utils.NULL;

    //region Quoting support

    long getCurrentQuoteId() {
        return this.currentQuoteId;
    }

    /**
     * Returns its argument so the id can be assigned and used in one expression.
     */
    long assignCurrentQuoteId(long quoteId) {
        this.currentQuoteId = quoteId;
        return quoteId;
    }

    @Decimal
    long getQuoteSize() {
        return this.quoteSize;
    }

    void setQuoteSize(@Decimal long newQuoteSize) {
        this.quoteSize = newQuoteSize;
    }

    //endregion

    @Override
    public void clear() {
        super.clear();

        this.currentQuoteId = 0;
        // Decimal64Utils.NULL marks that no quote size is set, matching the field's initial value.
        this.quoteSize = Decimal64Utils.NULL;
    }
}
