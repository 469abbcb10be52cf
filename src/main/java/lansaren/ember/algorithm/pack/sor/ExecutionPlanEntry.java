/*
 * Mutable, pool-reusable record of one routed slice: exchange, destination, Decimal64 quantity,
 * optional price and commission, exchange index and account. Unset ids are Long.MIN_VALUE and
 * unset decimals are Decimal64 NULL. clear restores these values, so a pooled instance carries
 * nothing over from its last use.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.annotation.Alphanumeric;

public class ExecutionPlanEntry {

    @Alphanumeric
    private long         exchangeId = Long.MIN_VALUE;
    @Alphanumeric
    private long         destinationId = Long.MIN_VALUE;
    @Decimal
    private long         quantity = Decimal64Utils.NULL;
    @Decimal
    private long         price = Decimal64Utils.NULL;
    @Decimal
    private long         commission = Decimal64Utils.NULL;
    private int          exchangeIndex;
    /**
     * Owned buffer that setAccount and clear empty and refill, so getAccount returns a live view
     * that later changes affect.
     */
    private final AsciiStringBuilder account = new AsciiStringBuilder();

    @Decimal
    public long getQuantity() {
        assert !Decimal64Utils.isNaN(quantity);

        return quantity;
    }

    public void setQuantity(@Decimal long quantity) {
        assert !Decimal64Utils.isNaN(quantity);

        this.quantity = quantity;
    }

    public void addQuantity(@Decimal long delta) {
        this.quantity = Decimal64Utils.add(this.quantity, delta);
    }

    @Decimal
    public long getPrice() {
        return price;
    }

    public void setPrice(@Decimal long price) {
        this.price = price;
    }

    @Decimal
    public long getCommission() {
        return commission;
    }

    public void setCommission(@Decimal long commission) {
        this.commission = commission;
    }

    @Alphanumeric
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(@Alphanumeric long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public int getExchangeIndex() {
        return exchangeIndex;
    }

    public void setExchangeIndex(int exchangeIndex) {
        this.exchangeIndex = exchangeIndex;
    }

    /**
     * Copies the characters into the entry's own builder, so the caller may reuse its CharSequence
     * afterwards.
     */
    public void setAccount(CharSequence account) {
        this.account.clear().append(account);
    }

    public CharSequence getAccount() {
        return this.account;
    }

    public long getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(long destinationId) {
        this.destinationId = destinationId;
    }

    public void clear() {
        exchangeId = Long.MIN_VALUE;
        quantity = Decimal64Utils.NULL;
        price = Decimal64Utils.NULL;
        commission = Decimal64Utils.NULL;
        // The index becomes -1 after clear, while a newly built entry starts at 0.
        exchangeIndex = -1;
        account.clear();
        destinationId = Long.MIN_VALUE;
    }

    @Override public String toString() {
        final AsciiStringBuilder result = new AsciiStringBuilder();
        append(result);
        return result.toString();
    }

    /**
     * Writes the id and quantity, then adds price, fee, account and destination only when they are
     * set. An entry for A with 5 at 100 and no fee, account or separate destination prints "A 5 @
     * 100".
     */
    public void append(AsciiStringBuilder result) {
        result.appendAlphanumeric(this.exchangeId);
        result.append(" ");
        result.appendDecimal64(this.quantity);
        if (!Decimal64Utils.isNull(price)) {
            result.append(" @ ");
            result.appendDecimal64(this.price);
        }
        if (!Decimal64Utils.isNull(commission)) {
            result.append(" fee: ");
            result.appendDecimal64(this.commission);
        }
        if (!this.account.isEmpty()) {
            result.append(" account: ");
            result.append(this.account);
        }
        // The destination is shown only when it differs from the exchange, which matches
        // ExecutionPlan.add using the exchange id when no destination is given.
        if (this.destinationId != this.exchangeId) {
            result.append(" destination: ");
            result.appendAlphanumeric(this.destinationId);
        }
    }
}
