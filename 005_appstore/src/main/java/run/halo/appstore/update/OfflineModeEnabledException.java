/*
 * Problem response with HTTP 409 when the App Store runs in offline mode.
 */
package run.halo.appstore.update;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class OfflineModeEnabledException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.problems.example/probs/offline-mode-enabled");

    private static final String MESSAGE_CODE = "problemDetail.appstore.update.offlineMode.enabled";

    /**
     * The inventory service turns this exception into an UNAVAILABLE result with reason OFFLINE
     * instead of an error.
     */
    public OfflineModeEnabledException() {
        super(HttpStatus.CONFLICT,
            "The App Store is in offline mode.",
            MESSAGE_CODE);
        setType(TYPE);
    }
}
