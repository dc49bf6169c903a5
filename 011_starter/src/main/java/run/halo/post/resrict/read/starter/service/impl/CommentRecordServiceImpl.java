/*
 * Backs the console list and delete of CommentRecords. search lists one page of every record,
 * ordered by the query's comparator, and resolves each record's user, falling back to a ghost
 * user. It then attaches the Post or SinglePage the record names and rebuilds the list result with
 * the original paging data. delete fetches by name and removes the record if found.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.post.resrict.read.starter.endpoint.console.CommentRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.CommentRecordRes;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.service.CommentRecordService;
import run.halo.post.resrict.read.starter.utils.ListResultUtils;
import run.halo.post.resrict.read.starter.utils.UserUtils;

@AllArgsConstructor
@Service
public class CommentRecordServiceImpl implements CommentRecordService {

  private final ReactiveExtensionClient client;


  @Override
  public Mono<ListResult<CommentRecordRes>> search(
      CommentRecordConsoleEndpoint.CommentRecordQuery query) {

    // A null predicate means no filtering, so this lists every comment record and only sorting and
    // paging come from the query.
    return client.list(CommentRecord.class, null, query.toComparator(), query.getPage().intValue(),
                    query.getSize().intValue())
            .flatMap(this::toCommentListRecords);


  }

  Mono<ListResult<CommentRecordRes>> toCommentListRecords(
        ListResult<CommentRecord> listResult) {
    return Flux.fromStream(listResult.get())
            .flatMapSequential(record -> {

              String userId = record.getSpec().getUserId();
              // A user that no longer exists is replaced by the ghost user, so such records still
              // appear in the list.
              return client.fetch(User.class, userId)
                  .switchIfEmpty(UserUtils.ghostUser())
                  .flatMap(user -> {
                    CommentRecordRes res = CommentRecordRes.builder()
                        .user(user).record(record).build();
                    // For posts a non-empty postId takes precedence over objId. A missing post or
                    // page leaves the field unset, and the result is still emitted.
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

                    return Mono.just(res);
                  });
            }).collectList()
            .map(items -> ListResultUtils.convertFrom(listResult, items))
            .defaultIfEmpty(ListResultUtils.convertFrom(listResult, List.of()));

  }

  @Override
  public Mono<CommentRecord> delete(String name) {

    // An unknown name completes empty without deleting anything.
    return client.fetch(CommentRecord.class, name).flatMap(client::delete);
  }

}
