/*
 * The kinds of change an installation makes compared with what is installed locally.
 */
package run.halo.appstore.installation;

public enum InstallationMode {
    INSTALL,
    UPGRADE,
    REINSTALL,
    DOWNGRADE
}
