package run.halo.app.extension;

import java.util.Comparator;
import java.util.function.Predicate;
import org.springframework.data.domain.Sort;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: the reactive client of the extension store.
 */
public interface ReactiveExtensionClient {

    <E extends Extension> Mono<E> fetch(Class<E> type, String name);

    /**
     * Same as fetch: empty when the object is absent.
     */
    <E extends Extension> Mono<E> get(Class<E> type, String name);

    <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator);

    <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size);

    <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort);

    <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
        PageRequest pageRequest);

    <E extends Extension> Mono<E> create(E extension);

    <E extends Extension> Mono<E> update(E extension);

    <E extends Extension> Mono<E> delete(E extension);
}
