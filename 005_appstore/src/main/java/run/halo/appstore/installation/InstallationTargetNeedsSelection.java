/*
 * An outcome that asks the user to pick one asset among several candidates, tagged with the
 * revision a selection must send back.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import run.halo.appstore.application.ApplicationType;

public record InstallationTargetNeedsSelection(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "needs-selection")
    String status,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String selectionRevision,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    ApplicationType applicationType,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    List<InstallationTargetCandidate> candidates
) implements InstallationTargetPreparationOutcome {

    public InstallationTargetNeedsSelection(
        String selectionRevision,
        ApplicationType applicationType,
        List<InstallationTargetCandidate> candidates
    ) {
        // Sets status to "needs-selection", the value the outcome discriminator maps to this
        // record.
        this("needs-selection", selectionRevision, applicationType, candidates);
    }

    public InstallationTargetNeedsSelection {
        // Makes an unmodifiable copy, so later changes to the caller's list do not show here; a
        // null list or a null element throws NullPointerException.
        candidates = List.copyOf(candidates);
    }
}
