package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

/**
 * A delete refused because other data still refers to the resource, answered with 409.
 */
public class DeleteConstraintException extends ErrorResponseException {

    public DeleteConstraintException() {
        super(HttpStatus.CONFLICT, ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT,
                "The resource is still referred to and cannot be deleted."),
            null, "problemDetail.ecommerce.deleteConstraint", null);
    }
}
