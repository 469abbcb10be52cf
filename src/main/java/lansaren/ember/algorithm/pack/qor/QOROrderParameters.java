package lansaren.ember.algorithm.pack.qor;

import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;

/**
 * Adds nothing to AlgoOrderParameters; it serves as QOROrder's parameter type.
 */
public class QOROrderParameters extends AlgoOrderParameters {
    // This class does not have any additional parameters, so we don't need any fields here.
}
