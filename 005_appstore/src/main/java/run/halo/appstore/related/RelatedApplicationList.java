package run.halo.appstore.related;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record RelatedApplicationList(
    @Schema(requiredMode = REQUIRED)
    List<RelatedApplication> items
) {
    /**
     * Copying makes the list immutable and rejects a null list or null elements.
     */
    public RelatedApplicationList {
        items = List.copyOf(items);
    }
}
