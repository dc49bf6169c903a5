/*
 * Matches a post document against enabled POST sync rules. It loads the Post named by the document
 * and gives an empty result when the post lacks an archive-year label or when its head and release
 * snapshots differ. Otherwise it keeps each rule whose category, tag, status-label, visibility and
 * contributor criteria all accept the post. A criterion passes when the rule leaves it empty, and
 * a rule with no post section matches every post.
 */
package run.halo.maxkb.processor;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.service.SyncRuleService;

@Component
@AllArgsConstructor
class PostDocProcessor implements HaloDocProcessor {

    private final ReactiveExtensionClient client;

    private final SyncRuleService syncRuleService;

    @Override
    public Mono<List<SyncRule>> getSyncRules(HaloDocument haloDocument) {
        var postName = haloDocument.getMetadataName();
        return client.fetch(Post.class, postName)
            .flatMap(post -> {
                if (post == null) {
                    return Mono.empty();
                }
                String releaseSnapshot = post.getSpec().getReleaseSnapshot();
                String headSnapshot = post.getSpec().getHeadSnapshot();
                // 未设置标签
                if (!isLabelsFilled(post)) {
                    return Mono.empty();
                }
                // Head and release snapshots must be equal; two null snapshots count as equal.
                if (!StringUtils.equals(releaseSnapshot, headSnapshot)) {
                    return Mono.empty();
                }
                return getSyncRule(post);
            });
    }

    /**
     * Get sync rules for a post.
     *
     * @param post post extension
     * @return sync rules
     */
    public Mono<List<SyncRule>> getSyncRule(Post post) {
        // match category, tag, status, visible and contributor
        List<String> postCategories = post.getSpec().getCategories();
        List<String> postTags = post.getSpec().getTags();
        Post.VisibleEnum postVisible = post.getSpec().getVisible();
        String owner = post.getSpec().getOwner();
        // Categories, tags, visibility and owner are read once above, and each enabled rule is
        // then filtered in memory against them.
        return syncRuleService.getEnabledSyncRulesByType(SyncRule.SyncRuleType.POST)
            .filter(syncRule -> {
                SyncRule.PostSyncRuleInfo postSyncRuleInfo = syncRule.getSpec().getPost();
                if (Objects.isNull(postSyncRuleInfo)) {
                    // A rule without a post section accepts every post.
                    return true;
                }
                // match categories
                Set<String> ruleCategories = postSyncRuleInfo.getCategories();
                // The criteria are ANDed in this order: categories, tags, status, visibility,
                // contributors. The first one that fails rejects the rule.
                if (!hasCategories(ruleCategories, postCategories)) {
                    return false;
                }
                // match tags
                Set<String> ruleTags = postSyncRuleInfo.getTags();
                if (!hasTags(ruleTags, postTags)) {
                    return false;
                }
                // match label and value
                Set<SyncRule.SyncRuleContentStatusEnumType> ruleStatus =
                    postSyncRuleInfo.getStatus();
                if (!hasLabelsStatus(post, ruleStatus)) {
                    return false;
                }
                // match visible
                Set<Post.VisibleEnum> ruleVisible = postSyncRuleInfo.getVisible();
                if (!hasVisible(ruleVisible, postVisible)) {
                    return false;
                }
                // match contributor
                Set<String> ruleContributors = postSyncRuleInfo.getContributors();

                return hasContributors(ruleContributors, owner);
            })
            .collectList();
    }

    /**
     * With a non-empty rule set the owner must exactly equal one listed name; the owner is
     * compared through Objects.equals as it is, with no separate blank check as in the page
     * processor.
     */
    private Boolean hasContributors(Set<String> ruleContributors, String postOwner) {
        if (CollectionUtils.isEmpty(ruleContributors)) {
            return true;
        }
        return ruleContributors.stream()
            .anyMatch(ruleContributor -> Objects.equals(ruleContributor, postOwner));
    }

    /**
     * An empty rule set accepts any visibility; otherwise the post's visibility must be one of the
     * listed values, and a null visibility fails.
     */
    private Boolean hasVisible(Set<Post.VisibleEnum> ruleVisible, Post.VisibleEnum postVisible) {
        if (CollectionUtils.isEmpty(ruleVisible)) {
            return true;
        }
        if (Objects.isNull(postVisible)) {
            return false;
        }
        return ruleVisible.stream()
            .anyMatch(visible -> Objects.equals(visible, postVisible));
    }

    /**
     * The post passes when any status entry's label is present, non-blank and parses to the
     * boolean the entry expects. An empty rule set passes, and a post with no labels fails.
     */
    private Boolean hasLabelsStatus(Post post,
        Set<SyncRule.SyncRuleContentStatusEnumType> ruleStatus) {
        if (CollectionUtils.isEmpty(ruleStatus)) {
            return true;
        }
        Map<String, String> labels = MetadataUtil.nullSafeLabels(post);
        if (CollectionUtils.isEmpty(labels)) {
            return false;
        }
        return ruleStatus.stream()
            .anyMatch(syncRuleContentStatusEnumType -> {
                String label = syncRuleContentStatusEnumType.getLabel();
                boolean value = syncRuleContentStatusEnumType.isLabelValue();
                String labelValue = labels.get(label);
                if (StringUtils.isBlank(labelValue)) {
                    return false;
                }
                // Boolean.valueOf treats anything but a case-insensitive "true" as false, so the
                // value "TRUE" matches an entry expecting true.
                return Boolean.valueOf(labelValue).equals(value);
            });
    }

    /**
     * This is an intersection test: the post passes if at least one of its tags is in the rule's
     * set. Example: with rule {t1, t2}, post tags [t3, t2] pass, [t3] fail, and an empty tag list
     * fails.
     */
    private Boolean hasTags(Set<String> ruleTags, List<String> postTags) {
        if (CollectionUtils.isEmpty(ruleTags)) {
            return true;
        }
        if (CollectionUtils.isEmpty(postTags)) {
            return false;
        }
        return postTags.stream().anyMatch(ruleTags::contains);
    }

    /**
     * Uses the same intersection test on categories. Example: with rule {c1}, post categories [c2,
     * c1] pass, [c2] fail, and an empty category list fails.
     */
    private Boolean hasCategories(Set<String> ruleCategories, List<String> postCategories) {
        if (CollectionUtils.isEmpty(ruleCategories)) {
            return true;
        }
        if (CollectionUtils.isEmpty(postCategories)) {
            return false;
        }
        return postCategories.stream().anyMatch(ruleCategories::contains);
    }

    /**
     * Only presence matters: a missing or blank archive-year value gives false, and any non-blank
     * value gives true.
     */
    private Boolean isLabelsFilled(Post post) {
        Map<String, String> labels = MetadataUtil.nullSafeLabels(post);
        String archiveYear = labels.get("content.halo.run/archive-year");
        return !StringUtils.isBlank(archiveYear);
    }

}
