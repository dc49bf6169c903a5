package run.halo.app.extension;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import org.springframework.data.domain.Sort;

/**
 * Platform stand-in: the blocking client of the extension store.
 */
public interface ExtensionClient {

    <E extends Extension> Optional<E> fetch(Class<E> type, String name);

    <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator);

    <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort);

    <E extends Extension> void create(E extension);

    <E extends Extension> void update(E extension);

    <E extends Extension> void delete(E extension);
}
