// Stand-in for the maker's service framework: a service with an id and a name, driven by a worker's cycles.
package lansaren.anvil.service;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.annotation.Alphanumeric;

public abstract class AbstractService implements Disposable {
    protected final @Alphanumeric long id;

    protected AbstractService(@Alphanumeric long id, String name) {
        this.id = id;
    }

    public @Alphanumeric long getId() {
        return id;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /** Work at the start of a worker cycle; returns the amount of work done. */
    public int doFirst(int workDone) {
        return 0;
    }

    /** Work at the end of a worker cycle; returns the amount of work done. */
    public int doLast(int workDone) {
        return 0;
    }
}
