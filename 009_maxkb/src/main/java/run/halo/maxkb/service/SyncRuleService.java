/*
 * Declares reactive lookups of enabled sync rules: all of them, those of one type, or one by name.
 */
package run.halo.maxkb.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.maxkb.extension.SyncRule;

public interface SyncRuleService {
    Flux<SyncRule> getAllEnabledSyncRules();

    Flux<SyncRule> getEnabledSyncRulesByType(SyncRule.SyncRuleType ruleType);

    Mono<SyncRule> getEnabledSyncRule(String ruleName);
}
