package run.halo.app.extension;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Platform stand-in: a registered kind, with its class, names and index functions.
 *
 * @param indexes index name to the function giving an extension's values for it
 * @param uniqueIndexes the indexes whose values no two objects of the kind share
 */
public record Scheme(Class<? extends Extension> type, GroupVersionKind groupVersionKind,
                     String plural, String singular,
                     Map<String, Function<Extension, Set<String>>> indexes,
                     Set<String> uniqueIndexes) {

    public static Scheme buildFromType(Class<? extends Extension> type) {
        GVK gvk = type.getAnnotation(GVK.class);
        if (gvk == null) {
            throw new IllegalArgumentException("No @GVK on " + type.getName());
        }
        return new Scheme(type, GroupVersionKind.fromExtension(type), gvk.plural(),
            gvk.singular(), Map.of(), Set.of());
    }
}
