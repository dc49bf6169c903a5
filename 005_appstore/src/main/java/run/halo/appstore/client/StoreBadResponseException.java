/*
 * Reports a Store response this client cannot use as an HTTP 502 problem, with the fixed TYPE URI
 * and a detail message localized through MESSAGE_CODE.
 */
package run.halo.appstore.client;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class StoreBadResponseException extends LocalizedResponseStatusException {

    public static final URI TYPE = URI.create("https://problems.example/probs/store-bad-response");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.client.response.invalid";

    public StoreBadResponseException() {
        super(HttpStatus.BAD_GATEWAY,
            "The Store returned an incompatible response.",
            MESSAGE_CODE);
        setType(TYPE);
    }
}
