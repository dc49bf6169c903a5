package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

/**
 * Platform stand-in: a bean that adds its rules to the server's security chain; the beans are
 * applied in their order, before the platform's own rules.
 */
@FunctionalInterface
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
