package run.halo.app.core.extension.attachment;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: an uploaded file, kept under its storage policy.
 */
@GVK(group = "storage.halo.run", version = "v1alpha1", kind = "Attachment",
    plural = "attachments", singular = "attachment")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Attachment extends AbstractExtension {

    private Spec spec = new Spec();

    /**
     * The file's name, where it is kept, its type and size, and who uploaded it.
     */
    @Data
    public static class Spec {
        private String displayName;
        private String policyName;
        private String groupName;
        private String mediaType;
        private Long size;
        private String ownerName;
    }
}
