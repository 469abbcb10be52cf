// Stand-in for the execution server's order cache: the sizes a factory configures (the stand-in keeps every order).
package lansaren.ember.service.oms.cache;

public class OrdersCacheSettings {
    int orderCacheCapacity = 1024;
    int maxInactiveOrdersCacheSize = 1024;
    int initialActiveOrdersCacheSize = 128;
    int initialClientsCapacity = 16;

    public void setOrderCacheCapacity(int value) {
        orderCacheCapacity = value;
    }

    public void setMaxInactiveOrdersCacheSize(int value) {
        maxInactiveOrdersCacheSize = value;
    }

    public void setInitialActiveOrdersCacheSize(int value) {
        initialActiveOrdersCacheSize = value;
    }

    public void setInitialClientsCapacity(int value) {
        initialClientsCapacity = value;
    }
}
