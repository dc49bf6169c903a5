/*
 * The closed set of the three results of preparing an installation target. The status property
 * tells JSON consumers which one they hold, and the sealed permits list lets a switch cover all
 * three without a default branch.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.DiscriminatorMapping;
import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    discriminatorProperty = "status",
    oneOf = {
        InstallationTargetNeedsSelection.class,
        InstallationTargetNeedsConfirmation.class,
        InstallationTargetReady.class
    },
    discriminatorMapping = {
        @DiscriminatorMapping(
            value = "needs-selection",
            schema = InstallationTargetNeedsSelection.class
        ),
        @DiscriminatorMapping(
            value = "needs-confirmation",
            schema = InstallationTargetNeedsConfirmation.class
        ),
        @DiscriminatorMapping(
            value = "ready",
            schema = InstallationTargetReady.class
        )
    }
)
public sealed interface InstallationTargetPreparationOutcome permits
    InstallationTargetNeedsSelection,
    InstallationTargetNeedsConfirmation,
    InstallationTargetReady {
}
