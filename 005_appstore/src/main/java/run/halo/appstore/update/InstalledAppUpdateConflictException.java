/*
 * Signals that an installed application's update state has changed between requests. It yields a
 * 409 problem response whose type URI and localized message code are fixed in the constructor.
 */
package run.halo.appstore.update;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class InstalledAppUpdateConflictException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.halo.run/probs/installed-app-update-conflict");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.update.state.conflict";

    public InstalledAppUpdateConflictException() {
        super(HttpStatus.CONFLICT,
            "The installed application update state has changed.",
            MESSAGE_CODE);
        setType(TYPE);
    }
}
