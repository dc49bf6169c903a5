/*
 * Signals that a requested installed application could not be resolved. It yields a 404 problem
 * response whose type URI and localized message code are fixed in the constructor.
 */
package run.halo.appstore.update;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class InstalledAppNotFoundException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.halo.run/probs/installed-app-not-found");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.update.installedApp.notFound";

    public InstalledAppNotFoundException() {
        super(HttpStatus.NOT_FOUND, "The installed application was not found.",
            MESSAGE_CODE);
        setType(TYPE);
    }
}
