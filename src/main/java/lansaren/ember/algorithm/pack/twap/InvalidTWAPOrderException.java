/*
 * Rejection errors for TWAP orders: shared static instances cover a zero clip duration and changes
 * to MarketOnClose or quantity after the stop time, and the constructor builds one with any other
 * message.
 */
package lansaren.ember.algorithm.pack.twap;

import lansaren.ember.service.valid.InvalidOrderException;

@SuppressWarnings ("serial")
public class InvalidTWAPOrderException extends InvalidOrderException {

    public static final InvalidTWAPOrderException INVALID_CLIP_DURATION = new InvalidTWAPOrderException ("Resulting clip duration is zero.");
    public static final InvalidTWAPOrderException CHANGING_MARKET_ON_CLOSE_NOT_ALLOWED = new InvalidTWAPOrderException ("Changing MarketOnClose parameter is not allowed after the stop time.");
    public static final InvalidTWAPOrderException CHANGING_QUANTITY_NOT_ALLOWED = new InvalidTWAPOrderException ("Changing order quantity is not allowed after the stop time.");

    public InvalidTWAPOrderException(String error) {
        super(error);
    }
}
