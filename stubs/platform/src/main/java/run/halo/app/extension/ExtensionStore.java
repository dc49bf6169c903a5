package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import run.halo.app.extension.router.selector.SelectorCriteria;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Platform stand-in: the in-memory extension store behind both clients. Objects are kept as
 * JSON, so every read hands out a fresh mutable copy; each change is told to the watchers of its
 * kind (an update that changes nothing is no change).
 */
@Component
public class ExtensionStore {

    private final SchemeManager schemeManager;

    private final Converter<SelectorCriteria, Predicate<Extension>> labelConverter;

    private final Map<Class<?>, Map<String, JsonNode>> objects = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<Consumer<String>>> watchers = new ConcurrentHashMap<>();

    public ExtensionStore(SchemeManager schemeManager,
        Converter<SelectorCriteria, Predicate<Extension>> labelConverter) {
        this.schemeManager = schemeManager;
        this.labelConverter = labelConverter;
    }

    /**
     * Calls the watcher with the name of each created, updated or deleted object of the kind.
     *
     * @return what stops the watching
     */
    public Runnable watch(Class<? extends Extension> type, Consumer<String> watcher) {
        List<Consumer<String>> list =
            watchers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        list.add(watcher);
        return () -> list.remove(watcher);
    }

    private Map<String, JsonNode> bucket(Class<? extends Extension> type) {
        schemeManager.get(type);
        return objects.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private <E extends Extension> E read(Class<E> type, JsonNode node) {
        return JsonUtils.mapper().convertValue(node, type);
    }

    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(name).map(bucket(type)::get).map(node -> read(type, node));
    }

    @SuppressWarnings("unchecked")
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        Stream<E> stream = bucket(type).values().stream().map(node -> read(type, node));
        if (predicate != null) {
            stream = stream.filter(predicate);
        }
        if (comparator != null) {
            stream = stream.sorted(comparator);
        }
        return stream.toList();
    }

    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        Scheme scheme = schemeManager.get(type);
        Predicate<E> predicate = e -> true;
        if (options != null && options.getLabelSelector() != null) {
            for (SelectorCriteria criteria : options.getLabelSelector().matchers()) {
                predicate = predicate.and(labelConverter.convert(criteria)::test);
            }
        }
        if (options != null && options.getFieldSelector() != null
            && options.getFieldSelector().query() != null) {
            var query = options.getFieldSelector().query();
            predicate = predicate.and(e -> query.matches(indexValues(scheme, e)));
        }
        return list(type, predicate, comparator(scheme, sort));
    }

    /**
     * Gives one 1-based page of the items; size 0 gives all of them.
     */
    public static <E> ListResult<E> page(List<E> items, int page, int size) {
        if (size <= 0) {
            return new ListResult<>(page, size, items.size(), items);
        }
        int from = (int) Math.min((long) Math.max(page - 1, 0) * size, items.size());
        int to = Math.min(from + size, items.size());
        return new ListResult<>(page, size, items.size(), items.subList(from, to));
    }

    private static Function<String, Set<String>> indexValues(Scheme scheme, Extension e) {
        return name -> {
            var func = scheme.indexes().get(name);
            return func != null ? func.apply(e) : jsonValues(e, name);
        };
    }

    private static Set<String> jsonValues(Extension e, String path) {
        List<JsonNode> nodes = List.of(JsonUtils.mapper().valueToTree(e));
        for (String field : path.split("\\.")) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode node : nodes) {
                JsonNode child = node.path(field);
                if (child.isArray()) {
                    child.forEach(next::add);
                } else if (!child.isMissingNode() && !child.isNull()) {
                    next.add(child);
                }
            }
            nodes = next;
        }
        Set<String> values = new HashSet<>();
        nodes.forEach(n -> values.add(n.isValueNode() ? n.asText() : n.toString()));
        return values;
    }

    private static <E extends Extension> Comparator<E> comparator(Scheme scheme, Sort sort) {
        if (sort == null || sort.isUnsorted()) {
            return null;
        }
        Comparator<E> result = (a, b) -> 0;
        for (Sort.Order order : sort) {
            Comparator<E> c = Comparator.comparing(
                e -> indexValues(scheme, e).apply(order.getProperty()).stream().sorted()
                    .findFirst().orElse(null),
                Comparator.nullsLast(ExtensionStore::compareValues));
            result = result.thenComparing(order.isAscending() ? c : c.reversed());
        }
        return result;
    }

    private static int compareValues(String a, String b) {
        try {
            return Instant.parse(a).compareTo(Instant.parse(b));
        } catch (RuntimeException notTimes) {
            try {
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException notNumbers) {
                return a.compareTo(b);
            }
        }
    }

    public synchronized <E extends Extension> E create(E extension) {
        Scheme scheme = schemeManager.get(extension.getClass());
        Map<String, JsonNode> bucket = bucket(extension.getClass());
        MetadataOperator metadata = extension.getMetadata();
        if (!StringUtils.hasText(metadata.getName())) {
            if (!StringUtils.hasText(metadata.getGenerateName())) {
                throw new IllegalArgumentException("Name or generateName must be set");
            }
            String name;
            do {
                name = metadata.getGenerateName()
                    + RandomStringUtils.secure().nextAlphanumeric(5).toLowerCase();
            } while (bucket.containsKey(name));
            metadata.setName(name);
        }
        if (bucket.containsKey(metadata.getName())) {
            throw new DuplicateKeyException(
                scheme.groupVersionKind().kind() + " " + metadata.getName() + " already exists");
        }
        extension.setApiVersion(scheme.groupVersionKind().groupVersion().toString());
        extension.setKind(scheme.groupVersionKind().kind());
        metadata.setVersion(0L);
        metadata.setCreationTimestamp(Instant.now());
        metadata.setDeletionTimestamp(null);
        checkUnique(scheme, extension, bucket);
        return save(extension, bucket);
    }

    public synchronized <E extends Extension> E update(E extension) {
        Scheme scheme = schemeManager.get(extension.getClass());
        Map<String, JsonNode> bucket = bucket(extension.getClass());
        MetadataOperator metadata = extension.getMetadata();
        @SuppressWarnings("unchecked")
        E stored = fetch((Class<E>) extension.getClass(), metadata.getName())
            .orElseThrow(() -> new NotFoundException(
                scheme.groupVersionKind().kind() + " " + metadata.getName() + " not found"));
        Long version = stored.getMetadata().getVersion();
        if (metadata.getVersion() != null && !metadata.getVersion().equals(version)) {
            throw new OptimisticLockingFailureException("The version of "
                + scheme.groupVersionKind().kind() + " " + metadata.getName() + " is stale");
        }
        extension.setApiVersion(stored.getApiVersion());
        extension.setKind(stored.getKind());
        metadata.setVersion(version);
        metadata.setCreationTimestamp(stored.getMetadata().getCreationTimestamp());
        if (stored.getMetadata().getDeletionTimestamp() != null) {
            metadata.setDeletionTimestamp(stored.getMetadata().getDeletionTimestamp());
        }
        // An update that changes nothing is not saved, so no watcher is told of it.
        if (JsonUtils.mapper().valueToTree(extension).equals(bucket.get(metadata.getName()))) {
            return stored;
        }
        checkUnique(scheme, extension, bucket);
        metadata.setVersion(version + 1);
        return save(extension, bucket);
    }

    /**
     * Refuses an extension whose value of a unique index another object of its kind holds.
     */
    private void checkUnique(Scheme scheme, Extension extension, Map<String, JsonNode> bucket) {
        String name = extension.getMetadata().getName();
        for (String index : scheme.uniqueIndexes()) {
            var func = scheme.indexes().get(index);
            Set<String> values = func.apply(extension);
            bucket.forEach((other, node) -> {
                if (!other.equals(name)
                    && !Collections.disjoint(values, func.apply(read(scheme.type(), node)))) {
                    throw new DuplicateKeyException(scheme.groupVersionKind().kind() + " " + other
                        + " already holds " + index + " " + values);
                }
            });
        }
    }

    /**
     * Keeps the given extension's state, marked as deleting; it is gone once it has no
     * finalizers.
     */
    public synchronized <E extends Extension> E delete(E extension) {
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) extension.getClass();
        MetadataOperator metadata = extension.getMetadata();
        E stored = fetch(type, metadata.getName())
            .orElseThrow(() -> new NotFoundException(metadata.getName() + " not found"));
        extension.setApiVersion(stored.getApiVersion());
        extension.setKind(stored.getKind());
        metadata.setCreationTimestamp(stored.getMetadata().getCreationTimestamp());
        metadata.setDeletionTimestamp(Optional.ofNullable(
            stored.getMetadata().getDeletionTimestamp()).orElseGet(Instant::now));
        metadata.setVersion(stored.getMetadata().getVersion() + 1);
        return save(extension, bucket(type));
    }

    @SuppressWarnings("unchecked")
    private <E extends Extension> E save(E extension, Map<String, JsonNode> bucket) {
        MetadataOperator metadata = extension.getMetadata();
        String name = metadata.getName();
        if (metadata.getDeletionTimestamp() != null
            && CollectionUtils.isEmpty(metadata.getFinalizers())) {
            bucket.remove(name);
        } else {
            bucket.put(name, JsonUtils.mapper().valueToTree(extension));
        }
        watchers.getOrDefault(extension.getClass(), List.of()).forEach(w -> w.accept(name));
        return read((Class<E>) extension.getClass(), JsonUtils.mapper().valueToTree(extension));
    }
}
