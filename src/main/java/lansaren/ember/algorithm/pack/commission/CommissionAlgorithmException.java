/*
 * Provides a fixed set of preallocated exceptions, one per rejection reason, whose messages the
 * algorithm copies into reject events as reason text.
 */
package lansaren.ember.algorithm.pack.commission;

final class CommissionAlgorithmException extends RuntimeException {

    public static final CommissionAlgorithmException SHUTTING_DOWN =
        new CommissionAlgorithmException("Algorithm is shutting down");

    public static final CommissionAlgorithmException STOP_ORDER_IS_NOT_ALLOWED =
        new CommissionAlgorithmException("Stop order is not allowed");

    public static final CommissionAlgorithmException STOP_LIMIT_ORDER_IS_NOT_ALLOWED =
        new CommissionAlgorithmException("Stop limit order is not allowed");

    public static final CommissionAlgorithmException REPLACE_IS_NOT_SUPPORTED =
        new CommissionAlgorithmException("Order replace is not supported");

    public static final CommissionAlgorithmException INSTRUMENT_IS_NOT_SUPPORTED =
        new CommissionAlgorithmException("Instrument is not supported");

    public static final CommissionAlgorithmException LIMIT_PRICE_IS_NOT_ALIGNED =
        new CommissionAlgorithmException("Limit price is not aligned by tick");

    public static final CommissionAlgorithmException STOP_PRICE_IS_NOT_ALIGNED =
        new CommissionAlgorithmException("Stop price is not aligned by tick");

    /**
     * Private, so only the constants above exist.
     */
    private CommissionAlgorithmException(String message) {
        super(message);
    }

    /**
     * Returns itself without capturing a stack trace, so the shared static instances cost nothing
     * extra to throw repeatedly.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
