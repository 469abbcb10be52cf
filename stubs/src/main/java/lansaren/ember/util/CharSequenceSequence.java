// Stand-in for the execution server's utilities: a source of successive ids as text.
package lansaren.ember.util;

public interface CharSequenceSequence {

    /** The next id; the text is valid until the next call. */
    CharSequence next();
}
