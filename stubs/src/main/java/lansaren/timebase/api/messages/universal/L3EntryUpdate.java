// Stand-in for the tick database's universal market data format: an L3 entry that modifies or cancels the quote with its quote id.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteUpdateAction;

public class L3EntryUpdate extends BasePriceEntry implements L3EntryUpdateInterface {
    private QuoteUpdateAction action;

    @Override
    public QuoteUpdateAction getAction() {
        return action;
    }

    public void setAction(QuoteUpdateAction action) {
        this.action = action;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "action", action);
    }
}
