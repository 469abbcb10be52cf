// Stand-in for the execution server's security metadata messages: a key/value instrument attribute.
package lansaren.ember.message.smd;

public interface InstrumentAttribute {

    CharSequence getKey();

    boolean hasKey();

    CharSequence getValue();

    boolean hasValue();
}
