package run.halo.app.core.extension.content;

import java.time.Instant;
import java.util.Set;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

/**
 * Platform stand-in: one version of the content of a post, page or doc.
 */
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Snapshot", plural = "snapshots",
    singular = "snapshot")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Snapshot extends AbstractExtension {

    private SnapShotSpec spec;

    /**
     * The key of the subject reference, as the spec.subjectRef index holds it.
     */
    public static String toSubjectRefKey(Ref subjectRef) {
        return String.join("/", subjectRef.getGroup(), subjectRef.getKind(),
            subjectRef.getName());
    }

    /**
     * What a snapshot is.
     */
    @Data
    public static class SnapShotSpec {
        private Ref subjectRef;
        private String rawType;
        private String rawPatch;
        private String contentPatch;
        private String parentSnapshotName;
        private Instant lastModifyTime;
        private String owner;
        private Set<String> contributors;
    }
}
