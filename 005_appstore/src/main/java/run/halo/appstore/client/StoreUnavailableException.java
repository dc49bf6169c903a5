/*
 * Reports that the Store cannot be reached as an HTTP 503 problem, with the fixed TYPE URI and a
 * detail message localized through MESSAGE_CODE.
 */
package run.halo.appstore.client;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class StoreUnavailableException extends LocalizedResponseStatusException {

    public static final URI TYPE = URI.create("https://problems.example/probs/store-unavailable");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.client.unavailable";

    public StoreUnavailableException() {
        super(HttpStatus.SERVICE_UNAVAILABLE,
            "The Store is temporarily unavailable.",
            MESSAGE_CODE);
        setType(TYPE);
    }
}
