// Stand-in for the tick database's market data model: a single trade, its size as a double.
package lansaren.timebase.api.messages;

public class TradeMessage extends MarketMessage implements TradeMessageInfo {
    private double size = Double.NaN;

    @Override
    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        if (!Double.isNaN(size))
            append(str, "size", size);
    }
}
