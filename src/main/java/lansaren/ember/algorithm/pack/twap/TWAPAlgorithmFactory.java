/*
 * Configuration holder that builds TWAPAlgorithm instances. create passes the context, the
 * inherited cache settings, and the default destination name packed into a long by
 * AlphanumericCodec; the algorithm puts a destination on a child only when that long is not
 * Long.MIN_VALUE.
 */
package lansaren.ember.algorithm.pack.twap;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

/**
 * The factory that creates instances of {@link TWAPAlgorithm}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class TWAPAlgorithmFactory extends AbstractAlgorithmFactory {

    // Optional setting read on each create call, so a change affects only algorithms created
    // afterwards.
    @Optional
    private String defaultOrderDestination;

    @Optional
    private String darkPoolOrderDestination;

    @Override
    public Algorithm create (AlgorithmContext context) {
        return new TWAPAlgorithm (context, getCacheSettings(),
                AlphanumericCodec.encode(defaultOrderDestination));
    }

    public String getDefaultOrderDestination() {
        return defaultOrderDestination;
    }

    public void setDefaultOrderDestination(String defaultOrderDestination) {
        this.defaultOrderDestination = defaultOrderDestination;
    }

    public String getDarkPoolOrderDestination() {
        return darkPoolOrderDestination;
    }

    public void setDarkPoolOrderDestination(String darkPoolOrderDestination) {
        this.darkPoolOrderDestination = darkPoolOrderDestination;
    }
}
