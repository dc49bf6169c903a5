/*
 * Tells clients whether store data was fetched and, if it was not, why.
 */
package run.halo.appstore.update;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record InstalledApplicationRemote(
    @Schema(requiredMode = REQUIRED) Status status,
    @Schema(nullable = true) @Nullable Reason reason
) {

    /**
     * CHECKED means the store was queried; UNAVAILABLE means only local data is present.
     */
    public enum Status {
        CHECKED,
        UNAVAILABLE
    }

    public enum Reason {
        OFFLINE,
        INVALID_STORE_CREDENTIAL,
        INVALID_PRO_CREDENTIAL,
        STORE_UNAVAILABLE,
        BAD_RESPONSE
    }

    /**
     * A successful check never carries a reason.
     */
    public static InstalledApplicationRemote checked() {
        return new InstalledApplicationRemote(Status.CHECKED, null);
    }

    /**
     * The reason is required in practice; the inventory service passes null-free values from its
     * mapping.
     */
    public static InstalledApplicationRemote unavailable(Reason reason) {
        return new InstalledApplicationRemote(Status.UNAVAILABLE, reason);
    }
}
