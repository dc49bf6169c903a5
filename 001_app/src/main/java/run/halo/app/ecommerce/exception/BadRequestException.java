package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * A request the shop refuses, answered with 400 and its problem detail.
 */
public class BadRequestException extends ResponseStatusException {

    public BadRequestException(String detailCode, Object[] detailArgs, String defaultDetail) {
        super(HttpStatus.BAD_REQUEST, defaultDetail, null, detailCode, detailArgs);
    }

    public BadRequestException(String detail) {
        super(HttpStatus.BAD_REQUEST, detail);
    }
}
