/*
 * Handles moment documents by always completing empty, so moments match no sync rule and produce
 * no Synchronization.
 */
package run.halo.maxkb.processor;

import java.util.List;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.SyncRule;

@Component
public class MomentDocProcessor implements HaloDocProcessor {

    @Override
    public Mono<List<SyncRule>> getSyncRules(HaloDocument haloDocument) {
        return Mono.empty();
    }

}
