/*
 * Contract that maps a search document to the enabled sync rules it satisfies.
 */
package run.halo.maxkb.processor;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.SyncRule;

interface HaloDocProcessor {

    Mono<List<SyncRule>> getSyncRules(HaloDocument haloDocument);

}
