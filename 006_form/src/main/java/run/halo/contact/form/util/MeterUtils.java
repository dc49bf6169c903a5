package run.halo.contact.form.util;

import run.halo.app.extension.Extension;
import run.halo.app.extension.GVK;

/**
 * Names the visit counters of extensions.
 */
public final class MeterUtils {

    private MeterUtils() {
    }

    /**
     * The name of the Counter that holds the visits of one extension: "{plural}.{group}.{name}",
     * e.g. "formTemplates.form.halo.run.contact".
     */
    public static String nameOf(Class<? extends Extension> type, String name) {
        GVK gvk = type.getAnnotation(GVK.class);
        return gvk.plural() + "." + gvk.group() + "." + name;
    }
}
