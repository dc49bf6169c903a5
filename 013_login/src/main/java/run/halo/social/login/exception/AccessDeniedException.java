package run.halo.social.login.exception;

/**
 * Raised when an action needs a signed-in user and there is none.
 */
public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException(String message) {
        super(message);
    }
}
