/*
 * The request to prepare an installation: the intent, an optional asset selection and the
 * confirmations given so far.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.lang.Nullable;

public record InstallationTargetPreparationRequest(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstallationTargetIntent intent,
    @Nullable
    @Schema(nullable = true)
    InstallationTargetSelection selection,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    List<InstallationTargetConfirmation> confirmations
) {

    public InstallationTargetPreparationRequest {
        // Takes an unmodifiable copy of the list. A null list stays null rather than becoming
        // empty, and unlike List.copyOf this copy allows null elements.
        confirmations = confirmations == null
            ? null
            : Collections.unmodifiableList(new ArrayList<>(confirmations));
    }
}
