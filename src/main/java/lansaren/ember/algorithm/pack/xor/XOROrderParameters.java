package lansaren.ember.algorithm.pack.xor;

import lansaren.ember.service.algorithm.slicer.AlgoOrderParameters;

/**
 * Algo order parameters for XOR trading algorithm.
 * Currently empty.
 */

public class XOROrderParameters extends AlgoOrderParameters {

}
