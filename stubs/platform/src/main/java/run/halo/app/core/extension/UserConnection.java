package run.halo.app.core.extension;

import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: binds a user to an account at an outside sign-in provider.
 */
@GVK(group = "auth.halo.run", version = "v1alpha1", kind = "UserConnection",
    plural = "userconnections", singular = "userconnection")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UserConnection extends AbstractExtension {

    private UserConnectionSpec spec;

    /**
     * Which user, which provider, which account there.
     */
    @Data
    public static class UserConnectionSpec {
        private String registrationId;
        private String providerUserId;
        private String username;
        private Instant updatedAt;
    }
}
