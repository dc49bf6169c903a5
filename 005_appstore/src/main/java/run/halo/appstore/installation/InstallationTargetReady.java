/*
 * An outcome carrying a fully prepared installation. The one-argument constructor sets status to
 * "ready" to match the discriminator.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record InstallationTargetReady(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "ready")
    String status,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    PreparedApplicationInstallation target
) implements InstallationTargetPreparationOutcome {

    public InstallationTargetReady(PreparedApplicationInstallation target) {
        this("ready", target);
    }
}
