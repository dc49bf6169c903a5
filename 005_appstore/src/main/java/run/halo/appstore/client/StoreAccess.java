/*
 * Lets callers run a Store operation inside a prepared access context.
 */
package run.halo.appstore.client;

import java.util.function.Function;

import reactor.core.publisher.Mono;

public interface StoreAccess {

    <T> Mono<T> inContext(Function<StoreAccessContext, Mono<T>> operation);
}
