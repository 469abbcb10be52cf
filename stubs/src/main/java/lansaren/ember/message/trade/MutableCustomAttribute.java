// Stand-in for the execution server's trade message API: a custom (FIX tag) attribute.
package lansaren.ember.message.trade;

public class MutableCustomAttribute implements CustomAttribute {
    private int key = Integer.MIN_VALUE;
    private String value;

    @Override
    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    public void setValue(CharSequence value) {
        this.value = value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
