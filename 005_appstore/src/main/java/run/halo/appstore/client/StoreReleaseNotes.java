/*
 * Release notes whose HTML body may be absent.
 */
package run.halo.appstore.client;

import org.springframework.lang.Nullable;

public record StoreReleaseNotes(@Nullable String html) {
}
