package run.halo.app.extension;

import java.util.HashSet;
import java.util.Set;
import org.springframework.data.domain.Sort;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;

/**
 * Platform stand-in: helpers for finalizers, deletion and default ordering.
 */
public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    public static boolean isDeleted(Extension extension) {
        return extension.getMetadata().getDeletionTimestamp() != null;
    }

    public static boolean addFinalizers(MetadataOperator metadata, Set<String> finalizers) {
        Set<String> current = metadata.getFinalizers() == null ? new HashSet<>()
            : new HashSet<>(metadata.getFinalizers());
        boolean changed = current.addAll(finalizers);
        metadata.setFinalizers(current);
        return changed;
    }

    public static boolean removeFinalizers(MetadataOperator metadata, Set<String> finalizers) {
        if (metadata.getFinalizers() == null) {
            return false;
        }
        Set<String> current = new HashSet<>(metadata.getFinalizers());
        boolean changed = current.removeAll(finalizers);
        metadata.setFinalizers(current);
        return changed;
    }

    public static Query notDeleting() {
        return QueryFactory.isNull("metadata.deletionTimestamp");
    }

    public static Sort defaultSort() {
        return Sort.by(Sort.Order.desc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name"));
    }
}
