// Stand-in for the execution server's service API: the security metadata known so far, replayed on request.
package lansaren.ember.service;

@FunctionalInterface
public interface InstrumentSnapshot {
    /** Passes every known instrument to the handler, each as the update of its type. */
    void forEach(InstrumentUpdateHandler handler);
}
