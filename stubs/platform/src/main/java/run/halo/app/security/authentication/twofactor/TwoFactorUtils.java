package run.halo.app.security.authentication.twofactor;

import org.springframework.util.StringUtils;
import run.halo.app.core.extension.User;

/**
 * Platform stand-in: reads a user's two-factor settings.
 */
public final class TwoFactorUtils {

    private TwoFactorUtils() {
    }

    public static TwoFactorAuthSettings getTwoFactorAuthSettings(User user) {
        var spec = user.getSpec();
        return new TwoFactorAuthSettings(Boolean.TRUE.equals(spec.getTwoFactorAuthEnabled()),
            spec.isEmailVerified(), StringUtils.hasText(spec.getTotpEncryptedSecret()));
    }

    /**
     * Whether the user turned two-factor on, and which second factors the user has.
     */
    public record TwoFactorAuthSettings(boolean enabled, boolean emailVerified,
                                        boolean totpConfigured) {

        /**
         * Two-factor applies when it is on and the user has a second factor.
         */
        public boolean isAvailable() {
            return enabled && (emailVerified || totpConfigured);
        }
    }
}
