/*
 * Holds optional HTML content, documented as a nullable schema field.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

@Schema(name = "StoreContent")
public record StoreContent(@Nullable @Schema(nullable = true) String html) {
}
