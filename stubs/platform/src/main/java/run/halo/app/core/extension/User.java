package run.halo.app.core.extension;

import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a user; spec.password holds the encoded password.
 */
@GVK(group = "", version = "v1alpha1", kind = "User", plural = "users", singular = "user")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class User extends AbstractExtension {

    private UserSpec spec;

    /**
     * What a user is.
     */
    @Data
    public static class UserSpec {
        private String displayName;
        private String avatar;
        private String email;
        private boolean emailVerified;
        private String phone;
        private String password;
        private String bio;
        private Instant registeredAt;
        private Boolean twoFactorAuthEnabled;
        private String totpEncryptedSecret;
        private Boolean disabled;
    }
}
