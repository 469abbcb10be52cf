// Stand-in for the execution server's algorithm API: a parent order's settings, parsed from its custom attributes.
package lansaren.ember.service.algorithm.slicer;

import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.util.collections.generated.ObjectList;

/** Subclasses parse the tags they know and pass the others to super, which ignores them. */
public class AlgoOrderParameters {

    /** Parses each attribute of the request over the current values. */
    public void parse(OrderEntryRequest request) {
        ObjectList<CustomAttribute> attributes = request.getAttributes();
        for (int i = 0; request.hasAttributes() && i < attributes.size(); i++)
            parseAttribute(attributes.get(i), request);
    }

    protected void parseAttribute(CustomAttribute attribute, OrderEntryRequest request) {
    }

    public void copyFrom(AlgoOrderParameters other) {
    }

    public void reset() {
    }
}
