// Stand-in for the tick database's universal market data format: an L2 entry that changes (UPDATE) or removes (DELETE) the level at its index.
package lansaren.timebase.api.messages.universal;

public class L2EntryUpdate extends BasePriceEntry implements L2EntryUpdateInterface {
    private int level = -1;
    private BookUpdateAction action;

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public BookUpdateAction getAction() {
        return action;
    }

    public void setAction(BookUpdateAction action) {
        this.action = action;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "level", level);
        append(str, "action", action);
    }
}
