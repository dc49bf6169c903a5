package run.halo.app.extension;

import java.util.Comparator;

/**
 * Platform stand-in: comparators by creation time and by name.
 */
public final class Comparators {

    private Comparators() {
    }

    public static <E extends Extension> Comparator<E> compareCreationTimestamp(boolean asc) {
        Comparator<E> c = Comparator.comparing(e -> e.getMetadata().getCreationTimestamp(),
            Comparator.nullsLast(Comparator.naturalOrder()));
        return asc ? c : c.reversed();
    }

    public static <E extends Extension> Comparator<E> compareName(boolean asc) {
        Comparator<E> c = Comparator.comparing(e -> e.getMetadata().getName(),
            Comparator.nullsLast(Comparator.naturalOrder()));
        return asc ? c : c.reversed();
    }
}
