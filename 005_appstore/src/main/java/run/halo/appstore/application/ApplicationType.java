/*
 * Kinds of application the store lists: plugins and themes.
 */
package run.halo.appstore.application;

public enum ApplicationType {
    PLUGIN, THEME
}
