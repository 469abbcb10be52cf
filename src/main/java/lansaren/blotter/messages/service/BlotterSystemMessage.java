/*
 * Adds one optional text field, value, to InstrumentMessage and extends the inherited nullify,
 * reset, copy, equality and hashing operations to cover it. clone builds a fresh instance through
 * createInstance and fills it with copyFrom, which copies the text into a StringBuilder owned by
 * the receiving message. equals and hashCode compare the text by its characters rather than by its
 * CharSequence type, and toString writes a JSON-like line with the value and some inherited
 * fields.
 */
package lansaren.blotter.messages.service;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.qsrv.hf.pub.RecordInterface;
import lansaren.timebase.api.SchemaElement;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;

public class BlotterSystemMessage extends InstrumentMessage implements RecordInterface {
    public final static String CLASS_NAME = BlotterSystemMessage.class.getName();


    /**
     * Null means absent; any CharSequence implementation may be stored, and hasValue checks only
     * for null.
     */
    protected CharSequence value = null;

    @SchemaElement(title = "Value")
    public CharSequence getValue() {
        return value;
    }

    
    public void setValue(CharSequence value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null;
    }

    public void nullifyValue() {
        value = null;
    }

    /**
     * clone calls this, so a subclass that overrides it gets clones of its own type.
     */
    @Override
    protected BlotterSystemMessage createInstance() {
        return new BlotterSystemMessage();
    }

    @Override
    public BlotterSystemMessage nullify() {
        super.nullify();
        nullifyValue();
        return this;
    }

    @Override
    public BlotterSystemMessage reset() {
        super.reset();
        this.value = null;
        return this;
    }


    @Override
    public BlotterSystemMessage clone() {
        BlotterSystemMessage t = createInstance();
        t.copyFrom(this);
        return t;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        boolean superEquals = super.equals(obj);
        if (!superEquals) {
            return false;
        }
        if (!(obj instanceof BlotterSystemMessage)) {
            return false;
        }
        BlotterSystemMessage other = (BlotterSystemMessage) obj;
        if (hasValue() != other.hasValue())
            return false;

        if (hasValue()) {
            // The length check also keeps the charAt loop below within range on both sides.
            if (getValue().length() != other.getValue().length())
                return false;

            CharSequence s1 = getValue();
            CharSequence s2 = other.getValue();

            // When both sides share one of these three types, their own equals decides; a mixed
            // pair such as a String and a StringBuilder both holding AB falls to the loop, which
            // finds every character equal.
            if ((s1 instanceof MutableString && s2 instanceof MutableString) ||
                    (s1 instanceof String && s2 instanceof String) ||
                    (s1 instanceof BinaryAsciiString && s2 instanceof BinaryAsciiString)) {
                if (!s1.equals(s2))
                    return false;
            } else {
                for (int i = 0; i < s1.length(); i++) {
                    if (s1.charAt(i) != s2.charAt(i)) {
                        return false;
                    }
                }
            }
        }


        return true;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        if (hasValue()) {
            hash *= 31;
            // Hashing the String form gives equal characters the same hash whatever the
            // CharSequence type, matching how equals compares them.
            hash += getValue().toString().hashCode();
        }

        return hash;
    }


    @Override
    public BlotterSystemMessage copyFrom(RecordInfo template) {
        super.copyFrom(template);
        // Only a BlotterSystemMessage template touches value; any other RecordInfo leaves it as it
        // was.
        if (template instanceof BlotterSystemMessage) {
            BlotterSystemMessage t = (BlotterSystemMessage) template;
            if (t.hasValue()) {
                // An existing StringBuilder is emptied and reused, otherwise a new one is made, so
                // the copy never holds the template's own object.
                if (hasValue() && getValue() instanceof StringBuilder)
                    ((StringBuilder) getValue()).setLength(0);
                else
                    setValue(new StringBuilder());
                ((StringBuilder) getValue()).append(t.getValue());
            } else
                nullifyValue();
        }
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        return toString(str).toString();
    }

    public StringBuilder toString(StringBuilder str) {
        str.append("{ \"$type\":  \"BlotterSystemMessage\"");
        if (hasValue()) {
            // The value is appended without quotes, unlike the timestamp, instrument type and
            // symbol.
            str.append(", \"value\": ").append(getValue());
        }
        if (hasTimeStampMs()) str.append(", \"timestamp\": \"").append(formatNanos(getTimeStampMs(), (int) getNanoTime())).append("\"");
        if (hasInstrumentType()) str.append(", \"instrumentType\": \"").append(getInstrumentType()).append("\"");
        if (hasSymbol()) str.append(", \"symbol\": \"").append(getSymbol()).append("\"");
        str.append("}");
        return str;
    }
}
