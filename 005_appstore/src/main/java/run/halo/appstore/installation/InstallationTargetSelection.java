/*
 * The user's choice of one asset, paired with the selection revision it was made against.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record InstallationTargetSelection(@Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String assetName,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String selectionRevision) {
}
