/*
 * Signals with a 409 Conflict and a fixed problem type that an operation needs a bound store
 * account. No extra body properties are set.
 */
package run.halo.appstore.problem;

import java.net.URI;

import org.springframework.http.HttpStatus;

/**
 * Raised when an operation requires a bound Store account but none exists.
 */
public class StoreAccountRequiredException extends LocalizedResponseStatusException {

    public static final URI TYPE = URI.create("https://www.halo.run/probs/store-account-required");

    private static final String MESSAGE_CODE = "problemDetail.appstore.store.account.required";

    public StoreAccountRequiredException() {
        super(HttpStatus.CONFLICT, "A bound Store account is required for this operation.",
            MESSAGE_CODE);
        setType(TYPE);
    }
}
