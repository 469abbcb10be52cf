// Stand-in for the maker's service framework: where a service reports that it has shut down.
package lansaren.anvil.service;

import lansaren.anvil.message.ShutdownResponse;

public interface ShutdownResponseHandler {
    void onShutdownResponse(ShutdownResponse response);
}
