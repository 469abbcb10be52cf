// Stand-in for the maker's order book library (quoteflow): checks the packages a feed publishes and logs what is wrong.
package lansaren.quoteflow.utils.validators;

import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BasePriceEntry;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import rtmath.containers.interfaces.LogProcessor;

import java.util.HashSet;
import java.util.Set;

/**
 * Logs as errors: a price or size that is not a multiple of its step (NaN: not checked), a size not positive in a
 * new or changed quote, and, when it follows L3 quote ids, a new quote with an id in use or a change of an unknown id.
 */
public class DataValidator {
    private final String symbol;
    private final LogProcessor logger;
    @Decimal private final long priceStep;
    @Decimal private final long sizeStep;
    private final Set<String> quoteIds;

    public DataValidator(CharSequence symbol, LogProcessor logger, @Decimal long priceStep, @Decimal long sizeStep, boolean l3) {
        this.symbol = symbol.toString();
        this.logger = logger;
        this.priceStep = priceStep;
        this.sizeStep = sizeStep;
        this.quoteIds = l3 ? new HashSet<>() : null;
    }

    public void sendPackage(PackageHeader header) {
        for (BaseEntryInfo entry : header.getEntries()) {
            if (!(entry instanceof BasePriceEntry e))
                continue;
            boolean cancel = e instanceof L3EntryUpdate u && u.getAction() == QuoteUpdateAction.CANCEL;
            if (!cancel && !Decimal64Utils.isPositive(e.getSize()))
                error("size not positive", e);
            if (offStep(e.getPrice(), priceStep) || offStep(e.getSize(), sizeStep))
                error("price or size off its step", e);
            if (quoteIds != null && (e instanceof L3EntryNew || e instanceof L3EntryUpdate)) {
                String id = String.valueOf(e.getQuoteId());
                if (e instanceof L3EntryNew ? !quoteIds.add(id) : cancel ? !quoteIds.remove(id) : !quoteIds.contains(id))
                    error(e instanceof L3EntryNew ? "quote id in use" : "unknown quote id", e);
            }
        }
    }

    private static boolean offStep(long value, long step) {
        return !Decimal64Utils.isNaN(step) && !Decimal64Utils.isEqual(value, Decimal64Utils.roundTowardsNegativeInfinity(value, step));
    }

    private void error(String problem, BaseEntryInfo entry) {
        logger.log(true, symbol + ": " + problem + ": " + entry);
    }
}
