package run.halo.maxkb.extension;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Which documents are pushed to which datasets of the knowledge-base server.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "maxkb.halo.run", version = "v1alpha1", kind = "SyncRule", plural = "syncrules",
    singular = "syncrule")
public class SyncRule extends AbstractExtension {

    private Spec spec;

    @Data
    public static class Spec {
        private String displayName;
        private String description;
        private Set<SyncRuleType> types;
        private RuleEnableStatusEnumType status;
        private Set<String> datasetIds;
        private PostSyncRuleInfo post;
        private PageSyncRuleInfo page;
    }

    /**
     * What a post must have to match; an empty set matches any.
     */
    @Data
    public static class PostSyncRuleInfo {
        private Set<String> categories;
        private Set<String> tags;
        private Set<SyncRuleContentStatusEnumType> status;
        private Set<Post.VisibleEnum> visible;
        private Set<String> contributors;
    }

    /**
     * What a page must have to match; an empty set matches any.
     */
    @Data
    public static class PageSyncRuleInfo {
        private Set<SyncRuleContentStatusEnumType> status;
        private Set<Post.VisibleEnum> visible;
        private Set<String> contributors;
    }

    public enum SyncRuleType {
        POST, PAGE, MOMENT
    }

    public enum RuleEnableStatusEnumType {
        ENABLED, DISABLED
    }

    /**
     * A state of a post or page, told by the value of one of its labels.
     */
    @Getter
    public enum SyncRuleContentStatusEnumType {
        PUBLISHED("content.halo.run/published", true),
        UNPUBLISHED("content.halo.run/published", false);

        private final String label;

        private final boolean labelValue;

        SyncRuleContentStatusEnumType(String label, boolean labelValue) {
            this.label = label;
            this.labelValue = labelValue;
        }
    }
}
