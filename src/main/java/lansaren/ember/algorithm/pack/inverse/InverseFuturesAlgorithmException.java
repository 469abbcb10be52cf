/*
 * Shared exceptions for an algorithm that is shutting down or given an unsupported instrument; the
 * private constructor allows only these two instances.
 */
package lansaren.ember.algorithm.pack.inverse;

public class InverseFuturesAlgorithmException extends RuntimeException {
    public static final InverseFuturesAlgorithmException SHUTTING_DOWN = new InverseFuturesAlgorithmException("Algorithm is shutting down");
    public static final InverseFuturesAlgorithmException INSTRUMENT_IS_NOT_SUPPORTED = new InverseFuturesAlgorithmException("Algorithm doesn't support instrument");

    private InverseFuturesAlgorithmException(String message) {
        super(message);
    }

    /**
     * Skipping stack capture lets the shared instances be thrown again and again without recording
     * a trace each time.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
