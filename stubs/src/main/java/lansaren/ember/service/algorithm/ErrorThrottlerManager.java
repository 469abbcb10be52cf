// Stand-in for the execution server's algorithm API: limits repeated error logging (the runner configures none).
package lansaren.ember.service.algorithm;

public final class ErrorThrottlerManager {
}
