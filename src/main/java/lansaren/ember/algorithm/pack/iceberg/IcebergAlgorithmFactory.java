/*
 * Creates IcebergAlgorithm instances from configuration; the optional destination name is encoded
 * to a long with AlphanumericCodec and passed to each algorithm.
 */
package lansaren.ember.algorithm.pack.iceberg;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class IcebergAlgorithmFactory extends AbstractAlgorithmFactory {

    /**
     * Optional setting; when the encoded value is not Long.MIN_VALUE, the algorithm routes all
     * child requests to it.
     */
    @Optional
    private String defaultOrderDestination;

    @Override
    public IcebergAlgorithm  create(AlgorithmContext context) {
        return new IcebergAlgorithm(context, getCacheSettings(), AlphanumericCodec.encode(defaultOrderDestination));
    }

    public String getDefaultOrderDestination() {
        return defaultOrderDestination;
    }

    public void setDefaultOrderDestination(String defaultOrderDestination) {
        this.defaultOrderDestination = defaultOrderDestination;
    }
}
