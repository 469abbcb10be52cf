/*
 * Builds one SyntheticCurrencyPairAlgorithm for each algorithm context, passing the inherited
 * cache settings and the configured default order destination encoded with AlphanumericCodec.
 */
package lansaren.ember.algorithm.pack.synthetic;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class SyntheticCurrencyPairAlgorithmFactory extends AbstractAlgorithmFactory {

    private String defaultOrderDestination;

    @Override
    public Algorithm create(final AlgorithmContext context) {
        // The destination is encoded on every create call, so a new value from the setter applies
        // to algorithms created after that call.
        return new SyntheticCurrencyPairAlgorithm(context,
            getCacheSettings(),
            AlphanumericCodec.encode(defaultOrderDestination)
        );
    }

    public String getDefaultOrderDestination() {
        return defaultOrderDestination;
    }

    public void setDefaultOrderDestination(final String defaultOrderDestination) {
        this.defaultOrderDestination = defaultOrderDestination;
    }
}
