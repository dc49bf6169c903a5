/*
 * Reads SyncRule extensions and returns only those whose spec status is ENABLED, either all of
 * them, those of one type, or one by name. The filtering happens in memory after the extension
 * client returns the rules.
 */
package run.halo.maxkb.service.impl;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.service.SyncRuleService;

@Component
@AllArgsConstructor
public class SyncRuleServiceImpl implements SyncRuleService {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<SyncRule> getAllEnabledSyncRules() {
        // Rules come back oldest first by creation timestamp, and getEnabledSyncRulesByType keeps
        // that order.
        return client.listAll(SyncRule.class, new ListOptions(), Sort.by(Sort.Order.asc("metadata.creationTimestamp")))
                .filter(syncRule -> syncRule.getSpec().getStatus().equals(SyncRule.RuleEnableStatusEnumType.ENABLED));
    }

    @Override
    public Flux<SyncRule> getEnabledSyncRulesByType(SyncRule.SyncRuleType type) {
        return getAllEnabledSyncRules()
                .filter(syncRule -> syncRule.getSpec().getTypes().contains(type));
    }

    @Override
    public Mono<SyncRule> getEnabledSyncRule(String name) {
        // Empty when no rule has this name or when the rule is not enabled.
        return client.fetch(SyncRule.class, name)
                .filter(syncRule -> syncRule.getSpec().getStatus().equals(SyncRule.RuleEnableStatusEnumType.ENABLED));
    }
}
