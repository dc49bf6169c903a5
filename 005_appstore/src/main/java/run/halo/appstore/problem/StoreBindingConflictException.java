package run.halo.appstore.problem;

import java.net.URI;

import org.springframework.http.HttpStatus;

/**
 * Raised when the local application is already bound to a different Store application than
 * the target.
 */
public class StoreBindingConflictException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.halo.run/probs/store-binding-conflict");

    private static final String MESSAGE_CODE = "problemDetail.appstore.store.binding.conflict";

    /**
     * 409 with a fixed type. The current and target application names are both exposed as body
     * properties.
     */
    public StoreBindingConflictException(String currentAppName, String targetAppName) {
        super(HttpStatus.CONFLICT, "The local application is bound to another Store application.",
            MESSAGE_CODE);
        setType(TYPE);
        getBody().setProperty("currentAppName", currentAppName);
        getBody().setProperty("targetAppName", targetAppName);
    }
}
