/*
 * Keeps CommentRecord resources in step with comments. When a comment with no status yet sits on a
 * post or single page whose restrict_type annotation equals the comment restrict type, a record
 * tying the commenting user to that object is reused or created. When a comment is marked for
 * deletion, the comment-type records naming it are deleted. createRecord looks for an existing
 * record for the same object and user, migrates a match still keyed by the old postId field to
 * objId and kind, and creates a new record only when none matches. reconcile blocks on that
 * reactive work and returns no retry whenever it completes.
 */
package run.halo.post.resrict.read.starter.reconciler;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.post.resrict.read.starter.constant.CommentType;
import run.halo.post.resrict.read.starter.constant.RestrictType;
import run.halo.post.resrict.read.starter.extension.CommentRecord;

@Component
@AllArgsConstructor
@Slf4j
public class RestrictedCommentReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Result reconcile(Request request) {

        // A comment that cannot be fetched is ignored.
        client.fetch(Comment.class, request.name()).ifPresent(comment -> {

            if (isDeleted(comment)) {
                // Matching on comment type as well as name keeps reply records with the same name
                // out of the deletion.
                List<CommentRecord> commentRecordList = client.list(CommentRecord.class,
                        commentRecord -> {
                            CommentRecord.RecordSpec spec = commentRecord.getSpec();
                            return CommentType.comment.equals(spec.getCommentType()) &&
                                    comment.getMetadata().getName().equals(spec.getCommentMetadata());
                        },
                        null);

                commentRecordList.stream()
                        .forEach(commentRecord -> client.delete(commentRecord));
                return;
            }

            // Once a status exists the comment is skipped, so records are only made on runs while
            // the status is still null.
            if (comment.getStatus() == null) {
                // 状态为空时 需要存入数据库

                Ref ref = comment.getSpec().getSubjectRef();
                String objName = ref.getName();
                String userName = comment.getSpec().getOwner().getName();

                // Subjects of any other kind get no record.
                if ("Post".equals(ref.getKind())) {
                    client.fetch(Post.class, objName)
                            .ifPresent(post -> {
                                // getAnnotations may be null on a post with no annotations, which
                                // is treated as no restrict_type.
                                String restrictType = MetadataUtil.nullSafeAnnotations(post).get("restrict_type");
                                // A missing annotation fails hasText; any value other than the
                                // comment type's name also gets no record.
                                if (StringUtils.hasText(restrictType) && RestrictType.comment.name().equals(restrictType)) {
                                    // block makes reconcile wait until the lookup, migration or
                                    // creation has finished.
                                    createRecord(objName, userName, comment, "Post").block();
                                }
                            });
                } else if ("SinglePage".equals(ref.getKind())) {
                    client.fetch(SinglePage.class, objName)
                            .ifPresent(page -> {
                                String restrictType = MetadataUtil.nullSafeAnnotations(page).get("restrict_type");
                                if (StringUtils.hasText(restrictType) && RestrictType.comment.name().equals(restrictType)) {
                                    createRecord(objName, userName, comment, "SinglePage").block();
                                }
                            });
                }
            }
        });

        return Result.doNotRetry();
    }

    /**
     * A set deletionTimestamp means deletion is under way, so the records are removed while the
     * comment still exists.
     */
    private boolean isDeleted(Comment comment) {
        return comment.getMetadata().getDeletionTimestamp() != null;
    }


    private Mono<Void> createRecord(String objectId, String userId, Comment comment, String kind) {
        // Keeps records for the same object and user. For a Post, a record still holding postId is
        // matched by postId alone; otherwise objId and kind must both match. For example, a record
        // with postId "p1" matches objectId "p1" whatever its kind. takeLast(1) then keeps only
        // the last match, so duplicates reduce to one and no match leaves the Mono empty.
        Mono<Void> mono = reactiveExtensionClient.list(CommentRecord.class, record -> {
                    if ("Post".equals(kind)) {
                        if (StringUtils.hasText(record.getSpec().getPostId())) {
                            // 兼容老版本 之前直接使用的PostId
                            if (!objectId.equals(record.getSpec().getPostId())) {
                                return false;
                            }
                        } else if (!(objectId.equals(record.getSpec().getObjId()) && kind.equals(record.getSpec().getKind()))) {
                            return false;
                        }
                    } else {
                        if (!(objectId.equals(record.getSpec().getObjId()) &&
                                kind.equals(record.getSpec().getKind())
                        )) {
                            return false;
                        }
                    }

                    if (!userId.equals(record.getSpec().getUserId())) {
                        return false;
                    }
                    return true;
                }, null)
                .takeLast(1)
                .singleOrEmpty()
                .flatMap(record -> {
                    // 兼容老版本 之前直接使用的PostId
                    if (StringUtils.hasText(record.getSpec().getPostId())) {
                        // After migration the record has no postId, so later lookups match it
                        // through objId and kind.
                        record.getSpec().setPostId(null);
                        record.getSpec().setKind(kind);
                        record.getSpec().setObjId(objectId);
                        return reactiveExtensionClient.update(record);
                    } else {
                        // A match already in the new form is used as is, with no update.
                        return Mono.just(record);
                    }
                })
                .switchIfEmpty(
                        Mono.defer(() -> {
                            // defer builds the new record only when the lookup found nothing.
                            CommentRecord record = new CommentRecord();
                            record.setApiVersion("v1alpha1");
                            record.setKind("CommentRecord");

                            Metadata metadata = new Metadata();
                            // The stored name is generated from this prefix instead of being set
                            // here.
                            metadata.setGenerateName("comment-record-");
                            metadata.setVersion(1L);
                            metadata.setCreationTimestamp(Instant.now());

                            record.setMetadata(metadata);

                            CommentRecord.RecordSpec spec = new CommentRecord.RecordSpec();
                            spec.setObjId(objectId);
                            spec.setUserId(userId);

                            spec.setKind(kind);

                            // The record keeps the comment's creation time, while the metadata
                            // timestamp above is the time of this run.
                            spec.setCreateInstant(comment.getSpec().getCreationTime());
                            spec.setCommentType(CommentType.comment);
                            spec.setCommentMetadata(comment.getMetadata().getName());
                            record.setSpec(spec);

                            return reactiveExtensionClient.create(record);
                        })
                )
                .then();
        return mono;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers for Comment, so each comment change, including the deletion mark, calls
        // reconcile with the comment's name.
        return builder
                .extension(new Comment())
                .build();
    }
}
