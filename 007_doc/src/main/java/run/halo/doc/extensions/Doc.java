package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A doc: its content lives in snapshots, the head one being edited and the release one shown.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Doc", group = "doc.halo.run", version = "v1alpha1", plural = "docs",
    singular = "doc")
public class Doc extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    private Status status = new Status();

    /**
     * Reads only spec.publish.
     */
    public static boolean isPublished(Doc doc) {
        return doc.getSpec().isPublish();
    }

    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    @Data
    @Schema(name = "DocSpec")
    public static class Spec {
        private String headSnapshot;

        private String releaseSnapshot;

        /**
         * The doc tree node that shows this doc.
         */
        @Schema(requiredMode = REQUIRED)
        private String docTreeName;

        private String owner;

        private String updatedBy;

        private Instant updatedAt;

        private Instant publishedAt;

        private boolean publish;
    }

    @Data
    @Schema(name = "DocStatus")
    public static class Status {
        private boolean inProgress;
    }
}
