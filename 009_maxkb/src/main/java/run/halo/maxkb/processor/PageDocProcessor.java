/*
 * Matches a single-page document against enabled PAGE sync rules. It loads the SinglePage named by
 * the document's metadata name and drops it when its release and head snapshots differ. It then
 * keeps each rule whose status-label, visibility and contributor criteria all accept the page. A
 * criterion passes when the rule leaves it empty, and a rule with no page section matches every
 * page.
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
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.service.SyncRuleService;

@Component
@AllArgsConstructor
class PageDocProcessor implements HaloDocProcessor {

    private final ReactiveExtensionClient client;

    private final SyncRuleService syncRuleService;

    @Override
    public Mono<List<SyncRule>> getSyncRules(HaloDocument haloDocument) {
        String pageName = haloDocument.getMetadataName();
        return client.fetch(SinglePage.class, pageName)
            .flatMap(page -> {
                if (page == null) {
                    return Mono.empty();
                }
                String releaseSnapshot = page.getSpec().getReleaseSnapshot();
                String headSnapshot = page.getSpec().getHeadSnapshot();
                // Only a page whose head snapshot equals its release snapshot is matched;
                // otherwise the result is empty. StringUtils.equals treats two nulls as equal, so
                // a page with neither snapshot set still proceeds.
                if (!StringUtils.equals(releaseSnapshot, headSnapshot)) {
                    return Mono.empty();
                }
                return getSyncRule(page);
            });
    }

    /**
     * Get sync rules for a single page.
     *
     * @param page single page extension
     * @return sync rules
     */
    Mono<List<SyncRule>> getSyncRule(SinglePage page) {
        Post.VisibleEnum pageVisible = page.getSpec().getVisible();
        String owner = page.getSpec().getOwner();
        // Visibility and owner are read once above, and each enabled rule is then filtered in
        // memory against them.
        return syncRuleService.getEnabledSyncRulesByType(SyncRule.SyncRuleType.PAGE)
            .filter(syncRule -> {
                SyncRule.PageSyncRuleInfo pageSyncRuleInfo = syncRule.getSpec().getPage();
                if (Objects.isNull(pageSyncRuleInfo)) {
                    // A rule without a page section accepts every page.
                    return true;
                }
                // match label and value
                Set<SyncRule.SyncRuleContentStatusEnumType> ruleStatus =
                    pageSyncRuleInfo.getStatus();
                // The criteria are ANDed in this order: status, visibility, contributor. The first
                // one that fails rejects the rule.
                if (!hasLabelsStatus(page, ruleStatus)) {
                    return false;
                }
                // match visible
                Set<Post.VisibleEnum> ruleVisible = pageSyncRuleInfo.getVisible();
                if (!hasVisible(ruleVisible, pageVisible)) {
                    return false;
                }
                // match contributor
                Set<String> ruleContributors = pageSyncRuleInfo.getContributors();

                return hasContributors(ruleContributors, owner);
            })
            .collectList();
    }

    /**
     * An empty or null contributor set accepts any owner. Otherwise a blank owner fails, and the
     * owner must exactly equal one listed name. Example: with rule {"editor1", "editor2"}, owner
     * "editor2" passes and owner "editor3" fails.
     */
    private Boolean hasContributors(Set<String> ruleContributors, String pageOwner) {
        if (CollectionUtils.isEmpty(ruleContributors)) {
            return true;
        }
        if (StringUtils.isBlank(pageOwner)) {
            return false;
        }
        return ruleContributors.stream()
            .anyMatch(ruleContributor -> Objects.equals(ruleContributor, pageOwner));
    }

    /**
     * An empty rule set accepts any visibility. Otherwise the page's visibility must be one of the
     * listed values, and a null visibility fails.
     */
    private Boolean hasVisible(Set<Post.VisibleEnum> ruleVisible, Post.VisibleEnum pageVisible) {

        if (CollectionUtils.isEmpty(ruleVisible)) {
            return true;
        }
        if (Objects.isNull(pageVisible)) {
            return false;
        }
        return ruleVisible.stream()
            .anyMatch(visible -> Objects.equals(visible, pageVisible));
    }

    /**
     * The page passes when any one status entry matches: the entry's label must be present and
     * non-blank on the page, and its value must parse to the boolean the entry expects. An empty
     * rule set passes, and a page with no labels fails.
     */
    private Boolean hasLabelsStatus(SinglePage page,
        Set<SyncRule.SyncRuleContentStatusEnumType> ruleStatus) {
        if (CollectionUtils.isEmpty(ruleStatus)) {
            return true;
        }
        Map<String, String> labels = MetadataUtil.nullSafeLabels(page);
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
                // Boolean.valueOf reads anything but a case-insensitive "true" as false. Example:
                // the value "true" matches an entry expecting true, while "yes" or "false" match
                // only an entry expecting false.
                return Boolean.valueOf(labelValue).equals(value);
            });
    }

}
