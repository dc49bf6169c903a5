package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A tag that Store applications are filed under; applications name it in their tags.
 */
public record ApplicationTag(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String displayName) {
}
