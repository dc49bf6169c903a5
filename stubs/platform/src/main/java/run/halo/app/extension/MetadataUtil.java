package run.halo.app.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform stand-in: gives the labels or annotations of an extension, attaching a new map when
 * there is none.
 */
public final class MetadataUtil {

    private MetadataUtil() {
    }

    public static Map<String, String> nullSafeAnnotations(Extension extension) {
        MetadataOperator metadata = extension.getMetadata();
        if (metadata.getAnnotations() == null) {
            metadata.setAnnotations(new HashMap<>());
        }
        return metadata.getAnnotations();
    }

    public static Map<String, String> nullSafeLabels(Extension extension) {
        MetadataOperator metadata = extension.getMetadata();
        if (metadata.getLabels() == null) {
            metadata.setLabels(new HashMap<>());
        }
        return metadata.getLabels();
    }
}
