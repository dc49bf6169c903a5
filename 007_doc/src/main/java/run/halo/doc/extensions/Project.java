package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

/**
 * A documentation project, shown at /docs/{slug}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Project", group = "doc.halo.run", version = "v1alpha1", plural = "projects",
    singular = "project")
public class Project extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    private Status status = new Status();

    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    public enum PermissionLevel {
        READ, WRITE
    }

    @Data
    @Schema(name = "ProjectSpec")
    public static class Spec {
        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String slug;

        /**
         * The version shown when the path names none.
         */
        private Ref preferredVersionRef;

        /**
         * The slug of the language shown when the path names none.
         */
        private String preferredLanguage;

        private boolean enableComment;

        /**
         * Only signed-in users may read the project.
         */
        private boolean authorizeRequired;
    }

    @Data
    @Schema(name = "ProjectStatus")
    public static class Status {
        private String permalink;

        private int totalDocs;
    }
}
