/*
 * Serves the console's login-record listing and deletion through the reactive extension client.
 * search reads one page of LoginRecord objects in the query's order. For each record it looks up
 * the user by the stored user id, using a ghost user when none exists, and attaches the Post or
 * SinglePage the record points at. The enriched rows keep the page order and are paired back with
 * the original ListResult. delete fetches a record by name and removes it, so an unknown name
 * gives an empty Mono.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.post.resrict.read.starter.endpoint.console.LoginRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.LoginRecordRes;
import run.halo.post.resrict.read.starter.extension.LoginRecord;
import run.halo.post.resrict.read.starter.service.LoginRecordService;
import run.halo.post.resrict.read.starter.utils.ListResultUtils;
import run.halo.post.resrict.read.starter.utils.UserUtils;

@Service
@RequiredArgsConstructor
public class LoginRecordServiceImpl implements LoginRecordService {
    private final ReactiveExtensionClient client;

    @Override
    public Mono<ListResult<LoginRecordRes>> search(LoginRecordConsoleEndpoint.LoginRecordQuery query) {
        // A null predicate lists every LoginRecord, so only the comparator, page and size narrow
        // the result.
        return client.list(LoginRecord.class, null,
            query.toComparator(),
            query.getPage(),
            query.getSize()
        ).flatMap(listResult -> Flux.fromStream(listResult.get())
            .flatMapSequential(record -> {
                String userId = record.getSpec().getUserId();
                return client.fetch(User.class, userId)
                    .switchIfEmpty(UserUtils.ghostUser())
                    .map(user ->
                        LoginRecordRes.builder()
                            .user(user)
                            .record(record)
                            .build()
                    )
                    .flatMap(res -> {
                        // For "Post" records the id comes from postId when it has text, otherwise
                        // from objId; e.g. postId "" and objId "abc" fetches Post "abc".
                        if ("Post".equals(record.getSpec().getKind())) {
                            var postId = StringUtils.hasText(record.getSpec().getPostId())
                                ? record.getSpec().getPostId()
                                : record.getSpec().getObjId();
                            // If the post is gone, doOnNext never fires but thenReturn still emits
                            // res, so the row stays in the list without a post.
                            return client.fetch(Post.class, postId)
                                .doOnNext(post -> {
                                    res.setPost(post);
                                })
                                .thenReturn(res);
                        }
                        if ("SinglePage".equals(record.getSpec().getKind())) {
                            return client.fetch(SinglePage.class, record.getSpec().getObjId())
                                .doOnNext(page -> {
                                    res.setSinglePage(page);
                                })
                                .thenReturn(res);
                        }
                        // Records of any other kind keep only the user and the record.
                        return Mono.just(res);
                    });
            }).collectList()
            .map(items -> ListResultUtils.convertFrom(listResult, items))
            .defaultIfEmpty(ListResultUtils.convertFrom(listResult, List.of()))
        );
    }

    @Override
    public Mono<LoginRecord> delete(String name) {
        return client.fetch(LoginRecord.class, name)
            .flatMap(client::delete);
    }
}
