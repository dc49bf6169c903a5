/*
 * Declares the ProjectVersion extension (group doc.halo.run, version v1alpha1): one version of a
 * project, with a required spec and an optional status. It also holds label and annotation keys
 * shared with other code. setStatus replaces null with a fresh Status, which lets getStatus be
 * marked non-null.
 */
package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.lang.NonNull;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "ProjectVersion", group = "doc.halo.run", version = "v1alpha1",
    plural = "projectversions", singular = "projectversion")
public class ProjectVersion extends AbstractExtension {
    /**
     * Label and annotation keys use the doc.halo.run prefix so they do not clash with other
     * metadata keys on the same resource.
     */
    public static final String COPY_FROM_PRE_VERSION = "doc.halo.run/copy-from-pre-version";

    public static final String PUBLISHED_LABEL = "doc.halo.run/published";

    public static final String PREFERRED_LABEL = "doc.halo.run/marked-as-preferred";

    public static final String PROJECT_SLUG_ANNO = "doc.halo.run/project-slug";

    public static final String PREFERRED_VERSION_ANNO = "doc.halo.run/preferred-version";

    public static final String PREFERRED_LANG_ANNO = "doc.halo.run/preferred-language";

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    @Schema(requiredMode = NOT_REQUIRED)
    private Status status = new Status();

    /**
     * Reads spec.publish directly, so it throws NullPointerException when spec is null.
     */
    public static boolean isPublished(ProjectVersion projectVersion) {
        return projectVersion.getSpec().isPublish();
    }

    /**
     * Written by hand so that Lombok does not generate its own setter, which would let a null
     * status through.
     */
    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    @NonNull
    public Status getStatus() {
        return status;
    }

    @Data
    @Schema(name = "ProjectVersionSpec")
    public static class Spec {
        /**
         * projectName ties the version to its Project, and the docs-count updater uses it to find
         * which project to recount.
         */
        @Schema(minLength = 1, requiredMode = REQUIRED)
        private String projectName;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String slug;

        @Schema(requiredMode = REQUIRED, minLength = 1)
        private String owner;

        /**
         * A primitive, so an unset value reads as false, meaning the version is unpublished.
         */
        private boolean publish;

        private Instant publishedAt;

        private String parentVersion;
    }

    @Data
    @Schema(name = "ProjectVersionStatus")
    public static class Status {
        private boolean readiness;

        private String permalink;
    }
}
