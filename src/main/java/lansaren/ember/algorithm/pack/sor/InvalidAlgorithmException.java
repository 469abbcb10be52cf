/*
 * Unchecked exception for algorithm setups that cannot be deployed. NO_SUBSCRIPTION is one shared
 * instance thrown when the subscription is missing.
 */
package lansaren.ember.algorithm.pack.sor;

public class InvalidAlgorithmException extends RuntimeException {

    public static final InvalidAlgorithmException NO_SUBSCRIPTION = new InvalidAlgorithmException("Error deploying algorithm: Subscription should be specified in algorithm configuration.");

    public InvalidAlgorithmException(String error) {
        super(error);
    }

}
