/*
 * Input error for an expired license; both constructors set the same license-expired problem type.
 */
package run.halo.appstore.license;

import java.net.URI;

import run.halo.appstore.problem.LocalizedServerWebInputException;

public class LicenseExpiredException extends LocalizedServerWebInputException {

    public static final URI TYPE = URI.create("https://www.halo.run/probs/license-expired");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.license.expired";

    public LicenseExpiredException() {
        // The default text comes with a message code that is used to localize the problem detail.
        super("The license has been expired.", MESSAGE_CODE);
        setType(TYPE);
    }

    public LicenseExpiredException(String reason) {
        // Only the caller's text is passed here, with no message code.
        super(reason);
        setType(TYPE);
    }
}
