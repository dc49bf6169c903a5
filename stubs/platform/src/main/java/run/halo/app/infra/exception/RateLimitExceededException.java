package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Platform stand-in: too many requests, answered with 429.
 */
public class RateLimitExceededException extends ResponseStatusException {

    public RateLimitExceededException(Throwable cause) {
        super(HttpStatus.TOO_MANY_REQUESTS, "You have exceeded your quota", cause);
    }
}
