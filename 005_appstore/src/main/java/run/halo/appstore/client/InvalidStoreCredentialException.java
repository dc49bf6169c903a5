/*
 * Reports a Store credential the Store rejected as an HTTP 422 problem, carrying the fixed TYPE
 * URI and a localized detail looked up by MESSAGE_CODE, with an English fallback text.
 */
package run.halo.appstore.client;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class InvalidStoreCredentialException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://problems.example/probs/invalid-store-credential");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.client.credential.invalid";

    public InvalidStoreCredentialException() {
        super(HttpStatus.UNPROCESSABLE_ENTITY,
            "The Store credential is invalid.",
            MESSAGE_CODE);
        // Runs after super so that the problem detail carries this class's type URI.
        setType(TYPE);
    }
}
