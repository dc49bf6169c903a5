/*
 * Total download count over an optional date range, with a list of per-interval points whose own
 * dates may also be null.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.util.List;

import org.springframework.lang.Nullable;

public record ApplicationDownloadTrends(
    @Nullable @Schema(nullable = true) LocalDate startDate,
    @Nullable @Schema(nullable = true) LocalDate endDate,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long totalDownloadCount,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Point> points
) {

    /**
     * List.copyOf makes points immutable and detached from the caller's list. It throws
     * NullPointerException if the list or any element is null.
     */
    public ApplicationDownloadTrends {
        points = List.copyOf(points);
    }

    /**
     * Published in the OpenAPI schema as ApplicationDownloadTrendPoint rather than as Point.
     */
    @Schema(name = "ApplicationDownloadTrendPoint")
    public record Point(
        @Nullable @Schema(nullable = true) LocalDate startDate,
        @Nullable @Schema(nullable = true) LocalDate endDate,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long downloadCount
    ) {
    }
}
