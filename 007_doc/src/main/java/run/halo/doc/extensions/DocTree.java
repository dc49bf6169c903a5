package run.halo.doc.extensions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.infra.ConditionList;

/**
 * A node of a version's doc tree: a catalog (TREE) or a page showing a doc (DOC). A top-level
 * TREE labelled doc.halo.run/marked-as-language=true is a language.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "DocTree", group = "doc.halo.run", version = "v1alpha1", plural = "doctrees",
    singular = "doctree")
public class DocTree extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    private Status status = new Status();

    public static boolean isDoc(DocTree docTree) {
        return Type.DOC.equals(docTree.getSpec().getType());
    }

    /**
     * Only a DOC node carries a published flag; a catalog is always shown.
     */
    public static boolean isPublished(DocTree docTree) {
        return !isDoc(docTree) || docTree.getStatus().isPublished();
    }

    /**
     * A null status is replaced with an empty one, so getStatus never returns null.
     */
    public void setStatus(Status status) {
        this.status = status == null ? new Status() : status;
    }

    public enum Type {
        DOC, TREE
    }

    public enum ConditionType {
        INVALID
    }

    @Data
    @Schema(name = "DocTreeSpec")
    public static class Spec {
        @Schema(requiredMode = REQUIRED)
        private String title;

        @Schema(requiredMode = REQUIRED)
        private String slug;

        private String description;

        private Integer priority;

        @Schema(requiredMode = REQUIRED)
        private Type type;

        private String parent;

        @Schema(requiredMode = REQUIRED)
        private String projectVersionName;

        private String docName;
    }

    @Data
    @Schema(name = "DocTreeStatus")
    public static class Status {
        private String permalink;

        private boolean published;

        private boolean inProgress;

        private Long observedVersion;

        private ConditionList conditions = new ConditionList();
    }
}
