/*
 * Declares the Activation extension resource. Its spec says how a license was supplied, and its
 * status records the activation state, expiry, failure details and retry count.
 */
package run.halo.app.license;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@GVK(
    kind = "Activation", group = "license.pro.halo.run",
    version = "v1alpha1", plural = "activations", singular = "activation"
)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Activation extends AbstractExtension {
    public static final String USAGE_DELETION_FINALIZER =
        "license.pro.halo.run/usage-deletion";

    /**
     * Spec and status start as new objects, so a freshly built Activation has both non-null until
     * a setter replaces them.
     */
    private Spec spec = new Spec();

    private Status status = new Status();

    @Data
    public static class Spec {
        private Source source;
        private String rawCode;
        /**
         * Marks productName as required in the generated OpenAPI schema.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        private String productName;
        private String licenseName;
    }

    public enum Source {
        account,
        raw
    }

    @Data
    public static class Status {
        /**
         * The state stays unknown until something sets it, and retries starts at zero.
         */
        private State state = State.unknown;
        private String activationCode;
        private Instant synchronizesAt;
        private Instant expiresAt;
        private String failureReason;
        private String failureMessage;
        private int retries;
    }

    public enum State {
        active,
        expired,
        unknown
    }

}
