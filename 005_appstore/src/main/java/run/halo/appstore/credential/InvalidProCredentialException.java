/*
 * Reports an unusable activation code as a 422 problem with a fixed problem type. It passes a
 * default English detail and a message code for localized text to its parent.
 */
package run.halo.appstore.credential;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class InvalidProCredentialException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.halo.run/probs/invalid-pro-credential");

    private static final String MESSAGE_CODE = "problemDetail.appstore.pro.credential.invalid";

    public InvalidProCredentialException() {
        super(HttpStatus.UNPROCESSABLE_ENTITY, "The Halo Pro credential is invalid.", MESSAGE_CODE);
        setType(TYPE);
    }
}
