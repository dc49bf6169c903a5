/*
 * One downloadable asset offered for selection, identified by its asset name, with its file name
 * and a primitive byte size.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record InstallationTargetCandidate(@Schema(requiredMode = Schema.RequiredMode.REQUIRED)
                String assetName,
                @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
                String filename,
                @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
                long size) {
}
