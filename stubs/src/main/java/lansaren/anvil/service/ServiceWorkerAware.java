// Stand-in for the maker's service framework: marks a service that its worker drives through doFirst/doLast.
package lansaren.anvil.service;

public interface ServiceWorkerAware {
}
