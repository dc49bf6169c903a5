/*
 * One page of application summaries with paging metadata: page index, size, total count, total
 * pages and first, last, next and previous flags.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record ApplicationPage(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int page,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int size,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long total,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int totalPages,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean first,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean last,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean hasNext,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean hasPrevious,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ApplicationSummary> items
) {

    /**
     * Freezes items with List.copyOf, which rejects a null list or null entries.
     */
    public ApplicationPage {
        items = List.copyOf(items);
    }

    /**
     * Echoes the requested page and size with zero totals and no items. For example, empty(1, 20)
     * gives page 1, size 20, total 0, totalPages 0, first and last both true, and hasNext and
     * hasPrevious false.
     */
    public static ApplicationPage empty(int page, int size) {
        return new ApplicationPage(page, size, 0, 0, true, true, false, false, List.of());
    }
}
