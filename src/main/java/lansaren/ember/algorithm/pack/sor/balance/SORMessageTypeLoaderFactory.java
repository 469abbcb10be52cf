/*
 * Supplies a new SORMessageTypeLoader on each create call, with no shared state.
 */
package lansaren.ember.algorithm.pack.sor.balance;

import lansaren.anvil.util.Factory;

public class SORMessageTypeLoaderFactory implements Factory<SORMessageTypeLoader> {
    @Override
    public SORMessageTypeLoader create() {
        return new SORMessageTypeLoader();
    }
}
