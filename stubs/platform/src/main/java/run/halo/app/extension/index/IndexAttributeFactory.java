package run.halo.app.extension.index;

import java.util.Set;
import java.util.function.Function;
import run.halo.app.extension.Extension;

/**
 * Platform stand-in: makes index attributes from functions of an extension type.
 */
public final class IndexAttributeFactory {

    private IndexAttributeFactory() {
    }

    public static <E extends Extension> IndexAttribute simpleAttribute(Class<E> type,
        Function<E, String> func) {
        return e -> {
            String value = func.apply(type.cast(e));
            return value == null ? Set.of() : Set.of(value);
        };
    }

    public static <E extends Extension> IndexAttribute multiValueAttribute(Class<E> type,
        Function<E, Set<String>> func) {
        return e -> {
            Set<String> values = func.apply(type.cast(e));
            return values == null ? Set.of() : values;
        };
    }
}
