package run.halo.app.security.authentication.login;

import java.util.Collection;
import lombok.Getter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Platform stand-in: a signed-in user's details with the two-factor state.
 */
public class HaloUser implements UserDetails {

    private final UserDetails delegate;

    @Getter
    private final boolean twoFactorAuthEnabled;

    @Getter
    private final String totpEncryptedSecret;

    private HaloUser(UserDetails delegate, boolean twoFactorAuthEnabled,
        String totpEncryptedSecret) {
        this.delegate = delegate;
        this.twoFactorAuthEnabled = twoFactorAuthEnabled;
        this.totpEncryptedSecret = totpEncryptedSecret;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return delegate.getAuthorities();
    }

    @Override
    public String getPassword() {
        return delegate.getPassword();
    }

    @Override
    public String getUsername() {
        return delegate.getUsername();
    }

    @Override
    public boolean isAccountNonExpired() {
        return delegate.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
        return delegate.isAccountNonLocked();
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return delegate.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    /**
     * Builds a HaloUser around the details of a user.
     */
    public static class Builder {

        private final UserDetails user;

        private boolean twoFactorAuthEnabled;

        private String totpEncryptedSecret;

        public Builder(UserDetails user) {
            this.user = user;
        }

        public Builder twoFactorAuthEnabled(boolean twoFactorAuthEnabled) {
            this.twoFactorAuthEnabled = twoFactorAuthEnabled;
            return this;
        }

        public Builder totpEncryptedSecret(String totpEncryptedSecret) {
            this.totpEncryptedSecret = totpEncryptedSecret;
            return this;
        }

        public HaloUser build() {
            return new HaloUser(user, twoFactorAuthEnabled, totpEncryptedSecret);
        }
    }
}
