/*
 * Describes failures while an install target is being prepared. Each Code fixes the HTTP status,
 * the problem type suffix and the detail message key. Callers therefore pick only a code, a
 * fallback message and an optional reason.
 */
package run.halo.appstore.problem;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * Raised when the install target cannot be prepared safely.
 */
public class InstallationPreparationException extends LocalizedResponseStatusException {

    /**
     * TARGET_CHANGED maps to 409, DEPENDENCY_FAILURE to 502 and INVALID_REQUEST to 400; the other
     * three codes map to 422.
     */
    public enum Code {
        TARGET_CHANGED("target-changed", HttpStatus.CONFLICT),
        TARGET_UNAVAILABLE("target-unavailable", HttpStatus.UNPROCESSABLE_ENTITY),
        TARGET_INCOMPATIBLE("target-incompatible", HttpStatus.UNPROCESSABLE_ENTITY),
        LOCAL_STATE_UNVERIFIABLE("local-state-unverifiable", HttpStatus.UNPROCESSABLE_ENTITY),
        DEPENDENCY_FAILURE("dependency-failure", HttpStatus.BAD_GATEWAY),
        INVALID_REQUEST("invalid-request", HttpStatus.BAD_REQUEST);

        private final String value;
        private final HttpStatus status;

        Code(String value, HttpStatus status) {
            this.value = value;
            this.status = status;
        }

        /**
         * For example, TARGET_CHANGED gives
         * problemDetail.appstore.installation.preparation.target-changed.
         */
        private String messageCode() {
            return "problemDetail.appstore.installation.preparation." + value;
        }
    }

    public InstallationPreparationException(Code code, String message) {
        this(code, message, null);
    }

    public InstallationPreparationException(Code code, String message,
        @Nullable String reason) {
        super(code.status, message, code.messageCode());
        // The problem type path ends in the code's value, such as target-changed.
        setType(URI.create("https://www.halo.run/probs/" + code.value));
        // A reason property is added only when one is supplied, so otherwise the key is absent.
        if (reason != null) {
            getBody().setProperty("reason", reason);
        }
    }
}
