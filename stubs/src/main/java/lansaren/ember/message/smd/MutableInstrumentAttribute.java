// Stand-in for the execution server's security metadata messages: a key/value instrument attribute.
package lansaren.ember.message.smd;

public class MutableInstrumentAttribute implements InstrumentAttribute {
    private String key;
    private String value;

    @Override
    public CharSequence getKey() {
        return key;
    }

    @Override
    public boolean hasKey() {
        return key != null;
    }

    public void setKey(CharSequence key) {
        this.key = key == null ? null : key.toString();
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    public void setValue(CharSequence value) {
        this.value = value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
