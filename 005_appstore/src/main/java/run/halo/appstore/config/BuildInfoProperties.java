/*
 * Holds the two endpoint base addresses and the plugin version, all fixed at construction, and
 * builds a User-Agent value from the version. Values come either directly from the caller or from
 * a Properties object, where each missing key falls back to a built-in default.
 */
package run.halo.appstore.config;

import java.util.Properties;

import lombok.Getter;

public class BuildInfoProperties {

    private static final String USER_AGENT_PRODUCT = "Halo-App-Store-Integration";

    @Getter
    private final String haloEndpoint;

    @Getter
    private final String lxwareEndpoint;

    @Getter
    private final String pluginVersion;

    /**
     * The two-argument form sets the version to "unknown", so the user agent ends in "/unknown".
     */
    public BuildInfoProperties(String haloEndpoint, String lxwareEndpoint) {
        this(haloEndpoint, lxwareEndpoint, "unknown");
    }

    public BuildInfoProperties(String haloEndpoint, String lxwareEndpoint, String pluginVersion) {
        this.haloEndpoint = haloEndpoint;
        this.lxwareEndpoint = lxwareEndpoint;
        this.pluginVersion = pluginVersion;
    }

    public BuildInfoProperties(Properties properties) {
        this.haloEndpoint = properties.getProperty("haloEndpoint", "https://www.halo.run");
        this.lxwareEndpoint = properties.getProperty("lxwareEndpoint", "https://www.lxware.cn");
        this.pluginVersion = properties.getProperty("pluginVersion", "unknown");
    }

    /**
     * Joins the product token and version with a slash, e.g. the default version gives
     * "Halo-App-Store-Integration/unknown".
     */
    public String getUserAgent() {
        return USER_AGENT_PRODUCT + "/" + pluginVersion;
    }
}
