// Stand-in for the tick database client: how a cursor reads.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.TypeLoader;

public class SelectionOptions {
    /** Waits for new messages at the end of the stored ones. */
    public boolean live;
    /** Picks the class of each stored class name; null: the class of that name. */
    public TypeLoader typeLoader;
    boolean allowLateOutOfOrder;

    /** The stand-in always decodes messages, so {@code raw} changes nothing. */
    public SelectionOptions(boolean raw, boolean live) {
        this.live = live;
    }

    /** Also returns messages older than one already returned. */
    public void setAllowLateOutOfOrder(boolean allow) {
        this.allowLateOutOfOrder = allow;
    }
}
