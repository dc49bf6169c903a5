package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Platform stand-in: answered with 404; the detail comes from the messages where they hold the
 * detail code.
 */
public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String message) {
        super(HttpStatus.NOT_FOUND, message);
    }

    public NotFoundException(String detailCode, Object[] detailArgs, String message) {
        super(HttpStatus.NOT_FOUND, null, null, detailCode, detailArgs);
        setDetail(message);
    }
}
