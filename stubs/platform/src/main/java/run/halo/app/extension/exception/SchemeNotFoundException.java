package run.halo.app.extension.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Platform stand-in: raised for a kind that is not registered.
 */
public class SchemeNotFoundException extends ResponseStatusException {

    public SchemeNotFoundException(String reason) {
        super(HttpStatus.NOT_FOUND, reason);
    }
}
