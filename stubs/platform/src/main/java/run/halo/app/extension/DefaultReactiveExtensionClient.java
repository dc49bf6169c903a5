package run.halo.app.extension;

import java.util.Comparator;
import java.util.function.Predicate;
import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Platform stand-in: the reactive client over the extension store; get ends in a not-found error
 * where fetch is empty.
 */
@Component
@RequiredArgsConstructor
public class DefaultReactiveExtensionClient implements ReactiveExtensionClient {

    private final ExtensionStore store;

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromCallable(() -> store.fetch(type, name)).flatMap(Mono::justOrEmpty);
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(() -> new NotFoundException(
            type.getSimpleName() + " " + name + " not found")));
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(store.list(type, predicate, comparator)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        return Mono.fromCallable(() -> ExtensionStore.page(
            store.list(type, predicate, comparator), page, size));
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(store.listAll(type, options, sort)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
        PageRequest pageRequest) {
        return Mono.fromCallable(() -> ExtensionStore.page(
            store.listAll(type, options, pageRequest.sort()), pageRequest.pageNumber(),
            pageRequest.pageSize()));
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> store.create(extension));
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> store.update(extension));
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromCallable(() -> store.delete(extension));
    }
}
