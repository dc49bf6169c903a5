package run.halo.app.plugin.extensionpoint;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: finds the beans of a type in the server and in the started plugins.
 */
public interface ExtensionGetter {

    <T> Flux<T> getExtensions(Class<T> type);

    /**
     * The first of them.
     */
    <T> Mono<T> getEnabledExtension(Class<T> type);
}
