package run.halo.app.theme;

import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: there are no themes here, so the default template (a plugin's, from
 * templates/ on the classpath) renders every page.
 */
@Component
public class DefaultTemplateNameResolver implements TemplateNameResolver {

    @Override
    public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name) {
        return Mono.just(name);
    }
}
