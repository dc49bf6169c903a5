/*
 * Backs the console list and delete of AnswerRecords. search lists one page filtered and ordered
 * by the query, wraps each record in an AnswerRecordRes, and attaches the referenced Post or
 * SinglePage. It returns the items with the paging data of the original list result. delete
 * fetches by name and removes the record if it exists.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.post.resrict.read.starter.endpoint.console.AnswerRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.AnswerRecordRes;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.service.AnswerRecordService;
import run.halo.post.resrict.read.starter.utils.ListResultUtils;

@AllArgsConstructor
@Service
public class AnswerRecordServiceImpl implements AnswerRecordService {

  private final ReactiveExtensionClient client;

  @Override
  public Mono<ListResult<AnswerRecordRes>> search(
      AnswerRecordConsoleEndpoint.AnswerRecordQuery query) {

    // Page and size are narrowed to int for the list call; the query's predicate and comparator
    // decide which records appear and in what order.
    return client.list(AnswerRecord.class, query.toPredicate(), query.toComparator(),
            query.getPage().intValue(),
            query.getSize().intValue())
            .flatMap(listResult -> Flux.fromStream(listResult.get())
                .concatMap(this::initRecord)
                .concatMap(res -> {
                  AnswerRecord record = res.getRecord();
                  // For posts a non-empty postId wins over objId. When the target no longer
                  // exists, thenReturn still emits the result, just without the post or page.
                  if ("Post".equals(record.getSpec().getKind())) {
                    String postId = StringUtils.hasText(record.getSpec().getPostId())
                        ? record.getSpec().getPostId() : record.getSpec().getObjId();
                    return client.fetch(Post.class, postId)
                        .doOnNext(post -> res.setPost(post))
                        .thenReturn(res);
                  }

                  if ("SinglePage".equals(record.getSpec().getKind())) {
                    return client.fetch(SinglePage.class, record.getSpec().getObjId())
                        .doOnNext(page -> res.setSinglePage(page))
                        .thenReturn(res);
                  }

                  // Records of any other kind are returned without a linked object.
                  return Mono.just(res);

                })
                .collectList()
                .map(items -> {
                  return ListResultUtils.convertFrom(listResult, items);
                })
                .defaultIfEmpty(ListResultUtils.convertFrom(listResult, List.of())));
  }


  /**
   * Wraps the record in a result holding only the record; the linked post or page is filled in
   * later by search.
   */
  Mono<AnswerRecordRes> initRecord(AnswerRecord record) {
    return Mono.just(AnswerRecordRes.builder()
        .record(record).build());
  }


  @Override
  public Mono<AnswerRecord> delete(String name) {

    // A name that does not exist yields an empty Mono, and nothing is deleted.
    return client.fetch(AnswerRecord.class, name)
        .flatMap(client::delete);

  }
}
