package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

/**
 * A change that conflicts with data already there, answered with 409. The detail comes from
 * the messages where they hold its code.
 */
public class ConflictException extends ErrorResponseException {

    public ConflictException(String detailMessageCode, Object[] detailMessageArguments,
        String defaultDetail) {
        super(HttpStatus.CONFLICT, ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT, defaultDetail),
            null, detailMessageCode, detailMessageArguments);
    }
}
