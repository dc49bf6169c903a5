package run.halo.app.extension;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;
import run.halo.app.extension.exception.SchemeNotFoundException;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;

/**
 * Platform stand-in: keeps the registered kinds; every kind gets the default indexes on
 * metadata.name, metadata.creationTimestamp, metadata.deletionTimestamp and labels, and the
 * indexes it registers, of which the unique ones are kept apart.
 */
@Component
public class DefaultSchemeManager implements SchemeManager {

    private final Map<Class<? extends Extension>, Scheme> schemes = new ConcurrentHashMap<>();

    @Override
    public <E extends Extension> void register(Class<E> type,
        Consumer<IndexSpecs<E>> indexConfigurer) {
        Scheme base = Scheme.buildFromType(type);
        Map<String, Function<Extension, Set<String>>> indexes = new LinkedHashMap<>();
        indexes.put("metadata.name", e -> Set.of(e.getMetadata().getName()));
        indexes.put("metadata.creationTimestamp",
            e -> valueOf(e.getMetadata().getCreationTimestamp()));
        indexes.put("metadata.deletionTimestamp",
            e -> valueOf(e.getMetadata().getDeletionTimestamp()));
        indexes.put("labels", e -> e.getMetadata().getLabels() == null ? Set.of()
            : e.getMetadata().getLabels().entrySet().stream()
                .map(l -> l.getKey() + "=" + l.getValue()).collect(Collectors.toSet()));
        IndexSpecs<E> specs = new IndexSpecs<>();
        indexConfigurer.accept(specs);
        Set<String> unique = new HashSet<>();
        for (IndexSpec spec : specs.getSpecs()) {
            indexes.put(spec.getName(), spec.getIndexFunc()::getValues);
            if (spec.isUnique()) {
                unique.add(spec.getName());
            }
        }
        schemes.put(type, new Scheme(type, base.groupVersionKind(), base.plural(),
            base.singular(), Map.copyOf(indexes), Set.copyOf(unique)));
    }

    private static Set<String> valueOf(Object value) {
        return value == null ? Set.of() : Set.of(value.toString());
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.remove(scheme.type());
    }

    @Override
    public Scheme get(Class<? extends Extension> type) {
        Scheme scheme = schemes.get(type);
        if (scheme == null) {
            throw new SchemeNotFoundException("Scheme not found for " + type.getName());
        }
        return scheme;
    }

    @Override
    public Optional<Scheme> fetch(String group, String version, String plural) {
        return schemes.values().stream()
            .filter(s -> s.groupVersionKind().group().equals(group)
                && s.groupVersionKind().version().equals(version)
                && s.plural().equals(plural))
            .findFirst();
    }

    @Override
    public List<Scheme> schemes() {
        return List.copyOf(schemes.values());
    }
}
