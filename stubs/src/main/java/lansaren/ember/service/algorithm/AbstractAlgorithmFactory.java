// Stand-in for the execution server's algorithm API: a factory configured through its setters, with the order cache sizes.
package lansaren.ember.service.algorithm;

import lansaren.ember.service.oms.cache.OrdersCacheSettings;

public abstract class AbstractAlgorithmFactory implements AlgorithmFactory {
    private final OrdersCacheSettings cacheSettings = new OrdersCacheSettings();

    public OrdersCacheSettings getCacheSettings() {
        return cacheSettings;
    }

    public void setOrderCacheCapacity(int value) {
        cacheSettings.setOrderCacheCapacity(value);
    }

    public void setMaxInactiveOrdersCacheSize(int value) {
        cacheSettings.setMaxInactiveOrdersCacheSize(value);
    }

    public void setInitialActiveOrdersCacheSize(int value) {
        cacheSettings.setInitialActiveOrdersCacheSize(value);
    }

    public void setInitialClientsCapacity(int value) {
        cacheSettings.setInitialClientsCapacity(value);
    }
}
