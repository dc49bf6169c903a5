package run.halo.seo.tools.push;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * One search engine that URLs can be pushed to.
 */
public interface SearchEnginePushStrategy {

    Mono<PushResult> push(String url);

    Flux<PushResult> pushBatch(List<String> urls);

    String getEngineName();

    boolean isEnabled();
}
