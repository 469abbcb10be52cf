/*
 * Configures and builds VWAPAlgorithm instances from two settings: a volume profile stream name
 * and an optional default destination, which create encodes to a number with AlphanumericCodec
 * before passing it on.
 */
package lansaren.ember.algorithm.pack.vwap;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class VWAPAlgorithmFactory extends AbstractAlgorithmFactory {

    @Optional
    private String defaultOrderDestination;
    private String volumeProfileStream;

    public String getVolumeProfileStream() {
        return volumeProfileStream;
    }

    public void setVolumeProfileStream(String volumeProfileStream) {
        this.volumeProfileStream = volumeProfileStream;
    }

    @Override
    public Algorithm create(AlgorithmContext context) {
        // The algorithm forces a destination on children only when this encoded value differs from
        // Long.MIN_VALUE.
        return new VWAPAlgorithm(context, getCacheSettings(), AlphanumericCodec.encode(defaultOrderDestination), volumeProfileStream);
    }

    /**
     * Allows to force order submission to single destination.
     *
     * @return String-encoded destination code or null
     */
    public String getDefaultOrderDestination() {
        return defaultOrderDestination;
    }

    public void setDefaultOrderDestination(String defaultOrderDestination) {
        this.defaultOrderDestination = defaultOrderDestination;
    }
}
