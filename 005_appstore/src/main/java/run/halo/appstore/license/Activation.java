/*
 * Defines the Activation extension resource in group license.halo.run. It pairs a spec with a
 * status, and both start as empty objects rather than null. The spec ties an activation to an
 * application name and records its source, a raw code and related resource names. The status holds
 * the state, the activation code, sync and expiry times, failure details, a plugin name and a
 * retry count.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "license.halo.run", version = "v1alpha1", kind = "Activation",
    singular = "activation", plural = "activations")
public class Activation extends AbstractExtension {

    private Spec spec = new Spec();

    private Status status = new Status();

    public enum Source {
        account,
        raw,
        pro_activation;
    }

    public enum State {
        active,
        expired,
        unknown;
    }

    @Data
    @Schema(name = "ActivationSpec")
    public static class Spec {

        private Source source;

        private String rawCode;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        private String appName;

        private String licenseName;

        private String proActivationName;
    }

    @Data
    @Schema(name = "ActivationStatus")
    public static class Status {

        /**
         * Defaults to unknown. ActivationLookupService.summarize reports an unknown state as ERROR
         * when a failure reason has text, and as ACTIVATING otherwise.
         */
        private State state = State.unknown;

        private String activationCode;

        private Instant synchronizesAt;

        private Instant expiresAt;

        private String failureReason;

        private String failureMessage;

        private String pluginName;

        private int retries;
    }
}
