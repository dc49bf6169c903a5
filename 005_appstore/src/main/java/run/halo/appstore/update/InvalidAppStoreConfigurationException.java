/*
 * Problem response with HTTP 500 for an invalid App Store configuration, localized through its
 * message code.
 */
package run.halo.appstore.update;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class InvalidAppStoreConfigurationException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.problems.example/probs/invalid-app-store-configuration");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.update.configuration.invalid";

    public InvalidAppStoreConfigurationException() {
        super(HttpStatus.INTERNAL_SERVER_ERROR,
            "The App Store configuration is invalid.",
            MESSAGE_CODE);
        // setType attaches the problem type URI so clients can recognise this error.
        setType(TYPE);
    }
}
