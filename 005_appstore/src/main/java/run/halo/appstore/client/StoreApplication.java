/*
 * Store application summary with its type, latest release and download flag, plus optional display
 * data.
 */
package run.halo.appstore.client;

import java.util.List;

import org.springframework.lang.Nullable;

import run.halo.appstore.application.ApplicationSummary;

public record StoreApplication(
    String name,
    Type type,
    StoreRelease latestRelease,
    boolean downloadable,
    String displayName,
    @Nullable String logo,
    List<ApplicationSummary.Screenshot> screenshots
) {

    public StoreApplication {
        // List.copyOf stores an unmodifiable copy and throws NullPointerException for a null list
        // or null elements.
        screenshots = List.copyOf(screenshots);
    }

    public StoreApplication(
        String name,
        Type type,
        StoreRelease latestRelease,
        boolean downloadable) {
        // The short form uses the name as the display name, with no logo and an empty screenshot
        // list.
        this(name, type, latestRelease, downloadable,
            name, null, List.of());
    }

    public enum Type {
        PLUGIN,
        THEME
    }
}
