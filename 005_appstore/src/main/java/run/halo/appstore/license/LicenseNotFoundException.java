/*
 * Error for a missing license that answers 404, with a fixed problem type and a localized message
 * code; its only constructor takes no arguments.
 */
package run.halo.appstore.license;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class LicenseNotFoundException extends LocalizedResponseStatusException {
    public static final URI TYPE = URI.create("https://www.halo.run/probs/license-not-found");

    private static final String MESSAGE_CODE = "problemDetail.appstore.license.notFound";

    public LicenseNotFoundException() {
        super(HttpStatus.NOT_FOUND, "The license was not found", MESSAGE_CODE);
        setType(TYPE);
    }
}
