/*
 * Authentication token with no authorities that marks itself authenticated on construction and
 * derives its principal from the plugin id; the synchronization upload places it in the reactive
 * security context.
 */
package run.halo.migration.reconciler;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Plugin virtual Authentication.
 */
class PluginAuthentication extends AbstractAuthenticationToken {

    private final String pluginId;

    public PluginAuthentication(String pluginId) {
        super(AuthorityUtils.NO_AUTHORITIES);
        this.pluginId = pluginId;
        this.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getPrincipal() {
        return "plugin-virtual-account-" + pluginId;
    }
}
