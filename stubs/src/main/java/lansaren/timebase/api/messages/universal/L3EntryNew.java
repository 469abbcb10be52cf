// Stand-in for the tick database's universal market data format: an L3 entry that adds a quote, identified by its quote id.
package lansaren.timebase.api.messages.universal;

public class L3EntryNew extends BasePriceEntry implements L3EntryNewInterface {
    private InsertType insertType;

    @Override
    public InsertType getInsertType() {
        return insertType;
    }

    public void setInsertType(InsertType insertType) {
        this.insertType = insertType;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "insertType", insertType);
    }
}
