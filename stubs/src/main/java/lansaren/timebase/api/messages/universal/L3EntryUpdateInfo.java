// Stand-in for the tick database's universal market data format: the read-only view of an L3 entry that modifies or cancels a quote.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteUpdateAction;

public interface L3EntryUpdateInfo extends BasePriceEntryInfo {
    QuoteUpdateAction getAction();
}
