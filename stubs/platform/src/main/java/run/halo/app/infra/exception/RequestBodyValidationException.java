package run.halo.app.infra.exception;

import lombok.Getter;
import org.springframework.http.HttpStatus;
import org.springframework.validation.Errors;
import org.springframework.web.server.ResponseStatusException;

/**
 * Platform stand-in: a request body that fails validation, answered with 400.
 */
@Getter
public class RequestBodyValidationException extends ResponseStatusException {

    private final transient Errors errors;

    public RequestBodyValidationException(Errors errors) {
        super(HttpStatus.BAD_REQUEST, errors.getAllErrors().stream()
            .map(e -> e.getDefaultMessage() == null ? e.getCode() : e.getDefaultMessage())
            .reduce((a, b) -> a + "; " + b).orElse("Validation failed"));
        this.errors = errors;
    }
}
