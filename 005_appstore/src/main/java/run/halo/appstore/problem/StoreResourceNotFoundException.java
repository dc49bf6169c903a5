/*
 * Produces a 404 with a fixed problem type and names the missing item in a resource property.
 * Title and detail are localized through the shared base.
 */
package run.halo.appstore.problem;

import java.net.URI;

import org.springframework.http.HttpStatus;

/**
 * Raised when a requested Store-side resource is unavailable.
 */
public class StoreResourceNotFoundException extends LocalizedResponseStatusException {

    public static final URI TYPE =
        URI.create("https://www.halo.run/probs/store-resource-not-found");

    private static final String MESSAGE_CODE = "problemDetail.appstore.resource.notFound";

    public StoreResourceNotFoundException(String resource) {
        super(HttpStatus.NOT_FOUND, "The requested Store resource was not found.",
            MESSAGE_CODE);
        setType(TYPE);
        // The identifier goes into the body, not into the message, so the fixed detail key needs
        // no arguments.
        getBody().setProperty("resource", resource);
    }
}
