/*
 * License view for one installed app: whether a license is needed, its status, and the linked
 * activation when there is one.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record InstalledApplicationLicense(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        boolean required,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        InstalledLicenseStatus status,
        @Nullable
        @Schema(nullable = true)
        InstalledActivationSummary activation) {

    /**
     * For apps that need no license: status NOT_REQUIRED and no activation.
     */
    public static InstalledApplicationLicense notRequired() {
        return new InstalledApplicationLicense(false, InstalledLicenseStatus.NOT_REQUIRED, null);
    }
}
