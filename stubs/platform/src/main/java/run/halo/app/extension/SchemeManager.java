package run.halo.app.extension;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import run.halo.app.extension.index.IndexSpecs;

/**
 * Platform stand-in: the registry of extension kinds and their indexes.
 */
public interface SchemeManager {

    <E extends Extension> void register(Class<E> type, Consumer<IndexSpecs<E>> indexConfigurer);

    default <E extends Extension> void register(Class<E> type) {
        register(type, specs -> {
        });
    }

    void unregister(Scheme scheme);

    /**
     * Gives the scheme of a class, or raises SchemeNotFoundException.
     */
    Scheme get(Class<? extends Extension> type);

    Optional<Scheme> fetch(String group, String version, String plural);

    List<Scheme> schemes();
}
