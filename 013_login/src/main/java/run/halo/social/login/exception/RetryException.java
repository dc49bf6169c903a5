package run.halo.social.login.exception;

/**
 * Raised to have a check retried, such as whether a deleted object is gone yet.
 */
public class RetryException extends RuntimeException {

    public RetryException(String message) {
        super(message);
    }
}
