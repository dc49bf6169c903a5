package run.halo.doc.infra;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Lists every matching extension, one page of 100 at a time.
 */
@Component
@RequiredArgsConstructor
public class ReactiveExtensionPaginatedOperator {

    static final int PAGE_SIZE = 100;

    private final ReactiveExtensionClient client;

    public <E extends Extension> Flux<E> list(Class<E> type, ListOptions listOptions) {
        return Flux.range(1, Integer.MAX_VALUE)
            .concatMap(page -> client.listBy(type, listOptions,
                new PageRequest(page, PAGE_SIZE, ExtensionUtil.defaultSort())))
            .takeUntil(result -> (long) result.getPage() * PAGE_SIZE >= result.getTotal())
            .concatMapIterable(ListResult::getItems);
    }
}
