/*
 * Pages through scan-code records that match a console query and attaches to each record the post
 * or single page it refers to; it also deletes a record by name. The search lists one page of
 * records through the reactive extension client. For each record it fetches the referenced content
 * and wraps both in a response item. The page's list result is then rebuilt with these enriched
 * items in place of the raw records.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.post.resrict.read.starter.endpoint.console.ScanCodeRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.QrRecordRes;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;
import run.halo.post.resrict.read.starter.service.ScanCodeRecordService;
import run.halo.post.resrict.read.starter.utils.ListResultUtils;

@Service
@RequiredArgsConstructor
public class ScanCodeRecordServiceImpl implements ScanCodeRecordService {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<ListResult<QrRecordRes>> search(final ScanCodeRecordConsoleEndpoint.ScanCodeRecordQuery query) {
        // The predicate, comparator, page and size all come from the query, so filtering and
        // ordering happen inside the list call rather than in memory.
        return client.list(ScanCodeRecord.class, query.toPredicate(), query.toComparator(), query.getPage(), query.getSize())
                .flatMap(listResult -> Flux.fromIterable(listResult.getItems())
                        .flatMapSequential(record -> {
                            QrRecordRes res = QrRecordRes.builder().record(record).build();
                            if ("Post".equals(record.getSpec().getKind())) {
                                // A Post record prefers its post metadata name and falls back to
                                // objId when that name is null or blank.
                                String postId = StringUtils.hasText(record.getSpec().getPostMetadataName()) ? record.getSpec().getPostMetadataName() : record.getSpec().getObjId();
                                // If no post is found, fetch completes empty and doOnNext never
                                // runs, but thenReturn still emits res, so the record stays in the
                                // page with no post attached.
                                return client.fetch(Post.class, postId)
                                        .doOnNext(post -> {
                                            res.setPost(post);
                                        }).thenReturn(res);
                            } else if ("SinglePage".equals(record.getSpec().getKind())) {
                                return client.fetch(SinglePage.class, record.getSpec().getObjId())
                                        .doOnNext(page -> {
                                            res.setSinglePage(page);
                                        }).thenReturn(res);
                            }
                            // Records of any other kind pass through with only the record set.
                            return Mono.just(res);
                        }).collectList()
                        .map(items -> {
                            // The original list result supplies the paging data while the enriched
                            // items replace its items.
                            return ListResultUtils.convertFrom(listResult, items);
                        })
                        .defaultIfEmpty(ListResultUtils.convertFrom(listResult, List.of())));
    }


    @Override
    public Mono<ScanCodeRecord> delete(String name) {
        // Fetching first means an unknown name yields an empty Mono instead of a delete call; on
        // success the deleted record is emitted.
        return client.fetch(ScanCodeRecord.class, name).flatMap(client::delete);
    }
}
