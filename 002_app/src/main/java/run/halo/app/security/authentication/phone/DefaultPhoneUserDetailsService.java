/*
 * Resolves a phone number to Spring Security user details for phone login. findByPhone takes the
 * first non-deleting User whose spec.phone equals the number in default sort order and reloads it
 * by name through UserService. toUserDetails then builds a HaloUser with the stored password,
 * disabled flag, role authorities and two-factor settings. No match yields an empty Mono, and a
 * user missing on reload becomes BadCredentialsException.
 */
package run.halo.app.security.authentication.phone;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.RoleService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.exception.UserNotFoundException;
import run.halo.app.security.authentication.login.HaloUser;
import run.halo.app.security.authentication.twofactor.TwoFactorUtils;

@Service
public class DefaultPhoneUserDetailsService implements PhoneUserDetailsService {

    private final ReactiveExtensionClient client;

    private final UserService userService;

    private final RoleService roleService;

    /**
     * When true, two-factor is reported off for every user whatever their own settings.
     */
    @Value("${halo.security.two-factor-auth.disabled:false}")
    private boolean twoFactorAuthDisabled;

    public DefaultPhoneUserDetailsService(ReactiveExtensionClient client,
        UserService userService, RoleService roleService) {
        this.client = client;
        this.userService = userService;
        this.roleService = roleService;
    }

    @Override
    public Mono<UserDetails> findByPhone(String phone) {
        ListOptions listOptions = ListOptions.builder()
            .andQuery(QueryFactory.equal("spec.phone", phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        // If several users share a phone, only the first in default sort is used; an empty list
        // completes empty rather than failing.
        return client.listAll(User.class, listOptions, ExtensionUtil.defaultSort())
            .next()
            .flatMap(user -> userService.getUser(user.getMetadata().getName()))
            .onErrorMap(UserNotFoundException.class,
                e -> new BadCredentialsException("Invalid Credentials"))
            .flatMap(this::toUserDetails);
    }

    private Mono<UserDetails> toUserDetails(User user) {
        String name = user.getMetadata().getName();
        // A null disabled flag is treated as false, so the account is enabled.
        var userBuilder =
            org.springframework.security.core.userdetails.User.withUsername(name)
                .password(user.getSpec().getPassword())
                .disabled(Objects.requireNonNullElse(user.getSpec().getDisabled(), false));

        // Every role gets a "ROLE_" prefix, and authenticated and anonymous are always added
        // before duplicates are removed. For example, roles [admin, authenticated] give
        // ROLE_admin, ROLE_authenticated and ROLE_anonymous.
        Mono<List<SimpleGrantedAuthority>> setAuthorities =
            roleService.getRolesByUsername(name)
                .concatWithValues("authenticated", "anonymous")
                .map(role -> "ROLE_" + role)
                .map(SimpleGrantedAuthority::new)
                .distinct()
                .collectList()
                .doOnNext(userBuilder::authorities);

        // Authorities reach the builder as a side effect, so building is deferred until
        // setAuthorities completes. collectList always emits a list, so this step always runs.
        return setAuthorities.then(Mono.fromSupplier(() -> {
            var twoFactorAuthSettings = TwoFactorUtils.getTwoFactorAuthSettings(user);
            return new HaloUser.Builder(userBuilder.build())
                .twoFactorAuthEnabled(!twoFactorAuthDisabled
                    && twoFactorAuthSettings.isAvailable())
                .totpEncryptedSecret(user.getSpec().getTotpEncryptedSecret())
                .build();
        }));
    }
}
