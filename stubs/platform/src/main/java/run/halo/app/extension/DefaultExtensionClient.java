package run.halo.app.extension;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Platform stand-in: the blocking client over the extension store.
 */
@Component
@RequiredArgsConstructor
public class DefaultExtensionClient implements ExtensionClient {

    private final ExtensionStore store;

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return store.fetch(type, name);
    }

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return store.list(type, predicate, comparator);
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return store.listAll(type, options, sort);
    }

    @Override
    public <E extends Extension> void create(E extension) {
        store.create(extension);
    }

    @Override
    public <E extends Extension> void update(E extension) {
        store.update(extension);
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        store.delete(extension);
    }
}
