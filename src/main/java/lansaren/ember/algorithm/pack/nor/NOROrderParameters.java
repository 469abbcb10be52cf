/*
 * Extends the generic algorithm order parameters with two custom attributes: an internal-only flag
 * and an alphanumeric-encoded destination id. parseAttribute fills them while the base class
 * parses a request. validateReplacementAttributes checks a request's attributes on local copies,
 * so this object's state is not changed. copyFrom and reset keep both fields in step with the base
 * class.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;
import lansaren.util.collections.generated.ObjectList;

public class NOROrderParameters extends AlgoOrderParameters {
    /**
     * Custom attribute keys matched by both parseAttribute and validateReplacementAttributes.
     */
    public static final int INTERNAL_ONLY_KEY = 6040;
    public static final int DESTINATION_KEY   = 6041;

    private boolean         internalOnly = false;
    @Alphanumeric
    private long            destinationId = Long.MIN_VALUE;

    public boolean isInternalOnly() {
        return internalOnly;
    }

    @Alphanumeric
    public long getDestinationId() {
        return destinationId;
    }

    @Override
    protected void parseAttribute(CustomAttribute attribute, OrderEntryRequest request) {
        // Other keys are ignored here; the flag is true only when the value equals the string
        // "true" exactly.
        switch (attribute.getKey()) {
            case INTERNAL_ONLY_KEY:
                internalOnly = attribute.getValue().equals("true");
                break;
            case DESTINATION_KEY:
                destinationId = AlphanumericCodec.encode(attribute.getValue());
                break;
        }
    }

    /**
     * Returns the error text when a request sets internal-only together with a destination, or
     * null otherwise, including when there are no attributes; a repeated key keeps its last value.
     */
    public String validateReplacementAttributes(OrderEntryRequest request) {
        if (request.hasAttributes()) {
            boolean internalOnly = false;
            long destinationId = Long.MIN_VALUE;
            ObjectList<CustomAttribute> attributes = request.getAttributes();

            int size = attributes.size();
            for (int i = 0; i < size; ++i) {
                CustomAttribute attribute = attributes.get(i);
                switch (attribute.getKey()) {
                    case INTERNAL_ONLY_KEY:
                        internalOnly = attribute.getValue().equals("true");
                        break;
                    case DESTINATION_KEY:
                        destinationId = AlphanumericCodec.encode(attribute.getValue());
                        break;
                }
            }

            if (internalOnly && destinationId != Long.MIN_VALUE) {
                return "Cannot specify destination ID for internal only order";
            }
        }

        return null;
    }

    @Override
    public void copyFrom(AlgoOrderParameters other) {
        super.copyFrom(other);

        // The cast requires the other parameters to be a NOROrderParameters.
        NOROrderParameters params = (NOROrderParameters)other;
        internalOnly = params.internalOnly;
        destinationId = params.destinationId;
    }

    @Override
    public void reset() {
        super.reset();

        internalOnly = false;
        destinationId = Long.MIN_VALUE;
    }
}
