package run.halo.app.sms.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Platform stand-in: an SMS request that cannot be served, answered with 400 and its detail
 * code.
 */
public class SmsError extends ResponseStatusException {

    public SmsError(String reason, Throwable cause, String detailCode, Object[] detailArgs) {
        super(HttpStatus.BAD_REQUEST, reason, cause, detailCode, detailArgs);
    }
}
