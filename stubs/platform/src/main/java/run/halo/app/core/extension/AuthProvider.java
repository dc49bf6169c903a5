package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a way to sign in offered on the login page, with where it starts, where a
 * signed-in user binds and unbinds it, and where its settings live.
 */
@GVK(group = "auth.halo.run", version = "v1alpha1", kind = "AuthProvider",
    plural = "authproviders", singular = "authprovider")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AuthProvider extends AbstractExtension {

    private AuthProviderSpec spec;

    /**
     * What an auth provider is.
     */
    @Data
    public static class AuthProviderSpec {
        private String displayName;
        private String description;
        private String logo;
        private String website;
        private String helpPage;
        private String authenticationUrl;
        private String bindingUrl;
        private String unbindUrl;
        private SettingRef settingRef;
        private ConfigMapRef configMapRef;
    }

    /**
     * The setting form and its group.
     */
    @Data
    public static class SettingRef {
        private String name;
        private String group;
    }

    /**
     * The ConfigMap that holds the values of the setting.
     */
    @Data
    public static class ConfigMapRef {
        private String name;
    }
}
