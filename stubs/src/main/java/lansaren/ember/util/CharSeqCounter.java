// Stand-in for the execution server's utilities: ids counting up from a start value, as decimal text.
package lansaren.ember.util;

public class CharSeqCounter implements CharSequenceSequence {
    private final StringBuilder text = new StringBuilder(20);
    private long value;

    /** The first id is start + 1. */
    public CharSeqCounter(long start) {
        this.value = start;
    }

    @Override
    public CharSequence next() {
        text.setLength(0);
        return text.append(++value);
    }
}
