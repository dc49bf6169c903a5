package run.halo.appstore.update;

import org.springframework.lang.Nullable;

/**
 * Locally installed plugin or theme with Store binding.
 *
 * @param kind installed application kind
 * @param name installed application name
 * @param displayName installed application display name
 * @param storeAppName bound Store application name
 * @param currentVersion current installed version
 * @param inDevelopment whether the installed application is in development mode
 * @param pluginState plugin lifecycle controls, or null for themes
 * @param licenseRequired whether the installed application requires a license
 */
public record InstalledApp(InstalledAppKind kind,
                           String name,
                           String displayName,
                           String storeAppName,
                           String currentVersion,
                           boolean inDevelopment,
                           @Nullable InstalledPluginState pluginState,
                           boolean licenseRequired) {

    public InstalledApp(InstalledAppKind kind,
        String name,
        String displayName,
        String storeAppName,
        String currentVersion,
        boolean inDevelopment) {
        this(kind, name, displayName, storeAppName, currentVersion, inDevelopment, null, false);
    }

    public InstalledApp(InstalledAppKind kind, String name, String displayName,
        String storeAppName, String currentVersion, boolean inDevelopment,
        @Nullable InstalledPluginState pluginState) {
        this(kind, name, displayName, storeAppName, currentVersion, inDevelopment, pluginState,
            false);
    }

}
