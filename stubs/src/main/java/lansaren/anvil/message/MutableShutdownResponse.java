// Stand-in for the maker's cluster service messages: a service's reply to a shutdown request.
package lansaren.anvil.message;

import lansaren.anvil.util.codec.AlphanumericCodec;

public class MutableShutdownResponse implements ShutdownResponse {
    private long serviceId = Long.MIN_VALUE;

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return serviceId == Long.MIN_VALUE ? "ShutdownResponse{}"
            : "ShutdownResponse{serviceId=" + AlphanumericCodec.decode(serviceId) + "}";
    }
}
