/*
 * Identifies a locally installed application by its installed kind and its name, both required in
 * the schema.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import run.halo.appstore.update.InstalledAppKind;

public record LocalApplicationIdentity(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        InstalledAppKind kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String name
) {
}
