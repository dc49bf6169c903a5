package run.halo.app.security;

import java.util.List;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import reactor.core.publisher.Mono;
import run.halo.app.core.user.service.RoleService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * Platform stand-in: users are User extensions with their roles from role bindings; form login
 * and HTTP Basic sign them in; other callers are anonymous. The APIs under /apis and /api (except
 * the public groups, api.*, and the anonymous ones, anonymous.*) and the profile-completion pages
 * need a signed-in user. The AuthenticationSecurityWebFilter beans sign users in by other means.
 */
@Configuration
public class SecurityConfig {

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ExtensionGetter extensionGetter, ObjectProvider<SecurityConfigurer> configurers) {
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http
            .addFilterAt(new DelegatingWebFilter(extensionGetter,
                FormLoginSecurityWebFilter.class), SecurityWebFiltersOrder.FORM_LOGIN)
            .addFilterAt(new DelegatingWebFilter(extensionGetter,
                AuthenticationSecurityWebFilter.class), SecurityWebFiltersOrder.AUTHENTICATION)
            .addFilterAt(new DelegatingWebFilter(extensionGetter,
                HttpBasicSecurityWebFilter.class), SecurityWebFiltersOrder.HTTP_BASIC)
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .anonymous(anonymous -> { })
            .addFilterBefore(new DelegatingWebFilter(extensionGetter, AdditionalWebFilter.class),
                SecurityWebFiltersOrder.FORM_LOGIN)
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers("/apis/api.*/**", "/apis/anonymous.*/**").permitAll()
                .pathMatchers("/apis/**", "/api/**", "/complete-profile/**").authenticated()
                .anyExchange().permitAll())
            .formLogin(form -> { })
            .httpBasic(basic -> { })
            .build();
    }

    @Bean
    ServerSecurityContextRepository securityContextRepository() {
        return new WebSessionServerSecurityContextRepository();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    ReactiveUserDetailsService userDetailsService(UserService userService,
        RoleService roleService) {
        return username -> userService.getUser(username)
            .flatMap(user -> roleService.getRolesByUsername(username)
                .map(role -> new SimpleGrantedAuthority("ROLE_" + role))
                .collectList()
                .map(authorities -> User.withUsername(username)
                    .password(user.getSpec().getPassword())
                    .disabled(Boolean.TRUE.equals(user.getSpec().getDisabled()))
                    .authorities(List.copyOf(authorities))
                    .build()));
    }
}
