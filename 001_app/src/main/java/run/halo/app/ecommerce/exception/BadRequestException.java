package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

/**
 * A request the shop refuses, answered with 400 and its problem detail. The detail comes from
 * the messages where they hold its code.
 */
public class BadRequestException extends ErrorResponseException {

    public BadRequestException(String detail) {
        super(HttpStatus.BAD_REQUEST,
            ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, detail), null);
    }

    public BadRequestException(String detailMessageCode, Object[] detailMessageArguments,
        String defaultDetail) {
        super(HttpStatus.BAD_REQUEST,
            ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, defaultDetail), null,
            detailMessageCode, detailMessageArguments);
    }
}
