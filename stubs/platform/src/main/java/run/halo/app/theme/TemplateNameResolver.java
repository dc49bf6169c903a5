package run.halo.app.theme;

import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: picks the template that renders a page.
 */
public interface TemplateNameResolver {

    /**
     * The active theme's template of that name where it has one, else the default.
     */
    Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name);
}
