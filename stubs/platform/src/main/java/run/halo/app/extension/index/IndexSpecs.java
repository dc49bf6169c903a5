package run.halo.app.extension.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import run.halo.app.extension.Extension;

/**
 * Platform stand-in: builds single-value indexes (the newer form), and holds the indexes that a
 * kind registers.
 *
 * @param <E> the registered kind
 */
public final class IndexSpecs<E extends Extension> {

    private final List<IndexSpec> specs = new ArrayList<>();

    public static <K> Single<K> single(String name, Class<K> keyType) {
        return new Single<>(name);
    }

    public void add(IndexSpec spec) {
        specs.add(spec);
    }

    public void add(Typed<E> spec) {
        specs.add(spec.spec());
    }

    public List<IndexSpec> getSpecs() {
        return specs;
    }

    /**
     * An index whose function is typed by the kind it indexes.
     */
    public record Typed<E extends Extension>(IndexSpec spec) {
    }

    /**
     * A single-value index waiting for its function.
     */
    public record Single<K>(String name) {

        public <E extends Extension> Typed<E> indexFunc(Function<E, K> func) {
            @SuppressWarnings("unchecked")
            IndexAttribute attribute = e -> {
                K value = func.apply((E) e);
                if (value == null) {
                    return Set.of();
                }
                return value instanceof Collection<?> c
                    ? Set.copyOf(c.stream().map(String::valueOf).toList())
                    : Set.of(String.valueOf(value));
            };
            return new Typed<>(new IndexSpec().setName(name).setIndexFunc(attribute));
        }
    }
}
