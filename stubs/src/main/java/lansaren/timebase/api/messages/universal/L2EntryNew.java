// Stand-in for the tick database's universal market data format: an L2 entry that inserts a level at its index (also a snapshot level).
package lansaren.timebase.api.messages.universal;

public class L2EntryNew extends BasePriceEntry implements L2EntryNewInterface {
    private int level = -1;

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "level", level);
    }
}
