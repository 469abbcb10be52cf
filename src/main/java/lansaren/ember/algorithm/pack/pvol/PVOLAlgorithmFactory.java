/*
 * Builds PVOLAlgorithm instances from the shared cache settings and an optional default order
 * destination, which is configured as text and encoded to a long with AlphanumericCodec.
 */
package lansaren.ember.algorithm.pack.pvol;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class PVOLAlgorithmFactory extends AbstractAlgorithmFactory {

    /**
     * Stays null when not configured, and create encodes it as it stands.
     */
    @Optional
    private String defaultOrderDestination = null;

    @Override
    public Algorithm create(AlgorithmContext context) {
        return new PVOLAlgorithm(context, getCacheSettings(), AlphanumericCodec.encode(defaultOrderDestination));
    }

    public String getDefaultOrderDestination() {
        return defaultOrderDestination;
    }

    public void setDefaultOrderDestination(String defaultOrderDestination) {
        this.defaultOrderDestination = defaultOrderDestination;
    }
}
