/*
 * An instrument message that carries an owner name for a symbol. The owner is a nullable
 * CharSequence, and equals, reset, nullify and toString extend the base behaviour to include it.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.SchemaElement;

import rtmath.containers.CharSequenceUtils;

@SchemaElement (name = "lansaren.ember.algorithm.pack.nor.InstrumentOwnerMessage", title = "Instrument Owner Message")
public class InstrumentOwnerMessage extends InstrumentMessage {
    private CharSequence    owner;


    @SchemaElement(title = "Owner", description="Instrument Owner")
    public CharSequence getOwner() {
        return owner;
    }

    public void setOwner(CharSequence owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof InstrumentOwnerMessage)) {
            return false;
        }

        InstrumentOwnerMessage other = (InstrumentOwnerMessage) obj;
        // Owners are compared by content through CharSequenceUtils, so different CharSequence
        // types holding the same characters count as equal. A null owner equals only another null
        // owner.
        return owner == null ? other.getOwner() == null : CharSequenceUtils.equals(owner, other.getOwner());
    }

    @Override
    public InstrumentMessage reset() {
        super.reset();
        this.owner = null;
        return this;
    }

    @Override
    public InstrumentMessage nullify() {
        super.nullify();
        this.owner = null;
        return this;
    }

    public StringBuilder toString(StringBuilder str) {
        str.append("{ \"$type\": \"InstrumentOwnerMessage\"");
        if (hasInstrumentType())
            str.append(", \"instrumentType\": \"").append(getInstrumentType().name()).append("\"");
        if (hasSymbol())
            str.append(", \"symbol\": \"").append(getSymbol()).append("\"");
        if (hasTimeStampMs())
            str.append(", \"timestamp\": \"").append(getTimeString()).append("\"");
        // Like the fields above it, owner appears only when set, so unset fields are left out of
        // the output instead of being written as null.
        if (owner != null)
            str.append(", \"owner\": \"").append(getOwner()).append("\"");
        str.append("}");
        return str;
    }
}
