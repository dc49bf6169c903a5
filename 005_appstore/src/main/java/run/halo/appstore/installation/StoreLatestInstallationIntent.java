/*
 * Requests installing the latest release of a named store application. The one-argument
 * constructor fills in the fixed type "store-latest".
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record StoreLatestInstallationIntent(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "store-latest") String type,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String appName) {

    public StoreLatestInstallationIntent(String appName) {
        this("store-latest", appName);
    }
}
