/*
 * Optional logo and cover images of a Store application.
 */
package run.halo.appstore.client;

import org.springframework.lang.Nullable;

public record StoreApplicationImagery(
    @Nullable String logo,
    @Nullable String cover
) {
}
