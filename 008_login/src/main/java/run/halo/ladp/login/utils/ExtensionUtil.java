package run.halo.ladp.login.utils;

import java.util.Comparator;
import run.halo.app.extension.Comparators;
import run.halo.app.extension.Extension;

/**
 * Comparators of extensions by creation time and by name.
 */
public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    public static <E extends Extension> Comparator<E> cmpCreationTimestamp(boolean asc) {
        return Comparators.compareCreationTimestamp(asc);
    }

    public static <E extends Extension> Comparator<E> cmpName(boolean asc) {
        return Comparators.compareName(asc);
    }
}
