package run.halo.app.plugin.extensionpoint;

import lombok.RequiredArgsConstructor;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.plugin.PluginHost;

/**
 * Platform stand-in: the beans of a type in the server's context and the started plugins'.
 */
@Component
@RequiredArgsConstructor
public class DefaultExtensionGetter implements ExtensionGetter {

    private final ApplicationContext applicationContext;

    private final PluginHost pluginHost;

    @Override
    public <T> Flux<T> getExtensions(Class<T> type) {
        return Flux.defer(() -> Flux.concat(
            Flux.fromStream(applicationContext.getBeanProvider(type).orderedStream()),
            Flux.fromIterable(pluginHost.contexts())
                .flatMapIterable(c -> c.getBeansOfType(type).values())));
    }

    @Override
    public <T> Mono<T> getEnabledExtension(Class<T> type) {
        return getExtensions(type).next();
    }
}
