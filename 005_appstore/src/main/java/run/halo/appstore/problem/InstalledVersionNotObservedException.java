/*
 * Reports a 409 Conflict with a fixed problem type and detail key. It carries the expected and the
 * current version as body properties so that clients can compare them.
 */
package run.halo.appstore.problem;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * Raised when the expected installed version was not observed on the local application.
 */
public class InstalledVersionNotObservedException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.halo.run/probs/installed-version-not-observed");

    private static final String MESSAGE_CODE =
        "problemDetail.appstore.installation.version.notObserved";

    public InstalledVersionNotObservedException(String expectedVersion,
        @Nullable String currentVersion) {
        super(HttpStatus.CONFLICT, "The expected installed version was not observed.",
            MESSAGE_CODE);
        setType(TYPE);
        getBody().setProperty("expectedVersion", expectedVersion);
        // The current version is stored without a null check, so it can appear in the body as
        // null.
        getBody().setProperty("currentVersion", currentVersion);
    }
}
