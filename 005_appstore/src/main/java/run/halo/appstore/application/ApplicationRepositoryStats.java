/*
 * Repository statistics attached to an application: optional repository info, an open pull request
 * count and a contributor list. Nested records describe the repository and each contributor, and
 * all of them carry OpenAPI schema annotations.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import org.springframework.lang.Nullable;

public record ApplicationRepositoryStats(
    @Nullable @Schema(nullable = true) RepoInfo repo,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int openPrsCount,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Contributor> contributors) {

    public ApplicationRepositoryStats {
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list are
        // not seen here; a null list or a null contributor throws NullPointerException.
        contributors = List.copyOf(contributors);
    }

    @Schema(name = "GitHubRepoInfo")
    public record RepoInfo(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int stargazersCount,
        @Nullable @Schema(nullable = true) Instant updatedAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int openIssuesCount,
        @Nullable @Schema(nullable = true) String html_url
    ) {
    }

    @Schema(name = "GitHubContributor")
    public record Contributor(
        @Nullable @Schema(nullable = true) Long id,
        @Nullable @Schema(nullable = true) String avatarUrl,
        @Nullable @Schema(nullable = true) String login,
        @Nullable @Schema(nullable = true) String htmlUrl) {
    }
}
