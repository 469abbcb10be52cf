// Stand-in for the tick database's universal market data format: the read-only view of an entry that quotes a price.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public interface BasePriceEntryInfo extends BaseEntryInfo {
    long getPrice();

    long getSize();

    QuoteSide getSide();

    CharSequence getQuoteId();

    CharSequence getParticipantId();
}
