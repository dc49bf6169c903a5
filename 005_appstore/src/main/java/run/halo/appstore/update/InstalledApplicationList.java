/*
 * Installed applications together with the outcome of the store check that produced them.
 */
package run.halo.appstore.update;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record InstalledApplicationList(
    @Schema(requiredMode = REQUIRED) List<InstalledApplication> items,
    @Schema(requiredMode = REQUIRED) InstalledApplicationRemote remote
) {

    /**
     * Replaces items with an unmodifiable copy; List.copyOf throws on a null list or null element.
     */
    public InstalledApplicationList {
        items = List.copyOf(items);
    }
}
