package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Platform stand-in: answered with 404.
 */
public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String message) {
        super(HttpStatus.NOT_FOUND, message);
    }

    public NotFoundException(String detailCode, Object[] detailArgs, String message) {
        super(HttpStatus.NOT_FOUND, message, null, detailCode, detailArgs);
    }
}
