// Stand-in for the tick database's trade model: a custom (FIX tag) attribute of a request or event.
package lansaren.timebase.api.messages.trade;

import java.io.Serializable;

public class CustomAttribute implements Serializable {
    private final int key;
    private final String value;

    public CustomAttribute(int key, CharSequence value) {
        this.key = key;
        this.value = value == null ? null : value.toString();
    }

    public int getKey() {
        return key;
    }

    public CharSequence getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
