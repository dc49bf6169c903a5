package run.halo.appstore.update;

/**
 * Installed application kind.
 */
public enum InstalledAppKind {
    PLUGIN,
    THEME
}
