/*
 * Creates a QORAlgorithm for each context, passing the base cache settings and a configurable
 * market closing time.
 */
package lansaren.ember.algorithm.pack.qor;

import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.service.algorithm.AbstractAlgorithmFactory;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

import java.time.LocalTime;

public class QORAlgorithmFactory extends AbstractAlgorithmFactory {

    @Optional
    private LocalTime marketClosingTime = LocalTime.parse("16:59:59");

    @Override
    public Algorithm create(final AlgorithmContext context) {
        return new QORAlgorithm(context, getCacheSettings(), marketClosingTime);
    }

    public void setMarketClosingTime(final LocalTime marketClosingTime) {
        this.marketClosingTime = marketClosingTime;
    }
}
