// Stand-in for the execution server's algorithm API: what the server creates from its configuration.
package lansaren.ember.service.algorithm;

public interface AlgorithmFactory {
    Algorithm create(AlgorithmContext context);
}
