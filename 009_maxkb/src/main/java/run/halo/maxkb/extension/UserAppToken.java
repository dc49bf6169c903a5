package run.halo.maxkb.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A user's token for an application.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "maxkb.halo.run", version = "v1alpha1", kind = "UserAppToken",
    plural = "userapptokens", singular = "userapptoken")
public class UserAppToken extends AbstractExtension {

    private Spec spec;

    @Data
    public static class Spec {
        private String username;
        private String appId;
    }
}
