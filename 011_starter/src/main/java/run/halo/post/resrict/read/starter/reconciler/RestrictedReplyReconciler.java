/*
 * Keeps CommentRecord resources in step with replies. A reply whose parent comment sits on a post
 * or single page annotated with the comment restrict type gets a record tying the replying user to
 * that object. A reply marked for deletion has its reply-type records deleted. The object comes
 * from the parent comment's subject reference, and the user from the reply's owner. createRecord
 * looks up a record by object and user, migrates a match still keyed by the old postId to objId
 * and kind, and creates a reply-type record only when none matches. reconcile blocks on that work
 * and returns no retry whenever it completes.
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
import run.halo.app.core.extension.content.Reply;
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
public class RestrictedReplyReconciler implements Reconciler<Reconciler.Request> {


    private final ExtensionClient client;
    private final ReactiveExtensionClient reactiveExtensionClient;


    @Override
    public Result reconcile(Request request) {

        // A reply that cannot be fetched is ignored.
        client.fetch(Reply.class, request.name()).ifPresent(reply -> {

            if (isDeleted(reply)) {
                // Only reply-type records naming this reply are deleted, so a comment record
                // carrying the same name is kept.
                List<CommentRecord> commentRecordList = client.list(CommentRecord.class,
                        commentRecord -> {
                            CommentRecord.RecordSpec spec = commentRecord.getSpec();
                            return CommentType.reply.equals(spec.getCommentType()) &&
                                    reply.getMetadata().getName().equals(spec.getCommentMetadata());
                        },
                        null);
                commentRecordList.stream()
                        .forEach(commentRecord -> client.delete(commentRecord));
                return;
            }

            // The branch runs only while the finalizers list is null; an empty list is not null
            // and skips it.
            if (reply.getMetadata().getFinalizers() == null) {
                // 尚无finalizers时 需要存入数据库

                client.fetch(Comment.class, reply.getSpec().getCommentName())
                        .ifPresent(comment -> {
                            Ref ref = comment.getSpec().getSubjectRef();
                            String objName = ref.getName();
                            // The user is taken from the reply but the object from the parent
                            // comment, so the replier is recorded against the post or page the
                            // thread is on.
                            String userName = reply.getSpec().getOwner().getName();

                            // Subjects of any other kind get no record.
                            if ("Post".equals(ref.getKind())) {
                                client.fetch(Post.class, objName)
                                        .ifPresent(post -> {
                                            String restrictType = MetadataUtil.nullSafeAnnotations(post).get("restrict_type");
                                            // A missing annotation fails hasText; any value other
                                            // than the comment type's name also gets no record.
                                            if (StringUtils.hasText(restrictType) && RestrictType.comment.name().equals(restrictType)) {
                                                // block makes reconcile wait until the lookup,
                                                // migration or creation has finished.
                                                createRecord(objName, userName, reply, "Post").block();
                                            }
                                        });
                            } else if ("SinglePage".equals(ref.getKind())) {
                                client.fetch(SinglePage.class, objName)
                                        .ifPresent(page -> {
                                            String restrictType = MetadataUtil.nullSafeAnnotations(page).get("restrict_type");
                                            if (StringUtils.hasText(restrictType) && RestrictType.comment.name().equals(restrictType)) {
                                                createRecord(objName, userName, reply, "SinglePage").block();
                                            }
                                        });
                            }

                        });
            }
        });

        return Result.doNotRetry();
    }

    private Mono<Void> createRecord(String objectId, String userId, Reply reply, String kind) {
        // Keeps records for the same object and user. For a Post, a record still holding postId is
        // matched by postId alone; otherwise objId and kind must both match. For example, a record
        // with objId "p1" but kind "SinglePage" does not match a Post "p1". takeLast(1) then keeps
        // only the last match, so duplicates reduce to one and no match leaves the Mono empty.
        Mono<Void> mono = reactiveExtensionClient.list(CommentRecord.class, record -> {
                    if ("Post".equals(kind)) {
                        if (StringUtils.hasText(record.getSpec().getPostId())) {
                            // 兼容老版本 之前直接使用的PostId
                            if (!objectId.equals(record.getSpec().getPostId())) {
                                return false;
                            }
                        } else if (!(objectId.equals(record.getSpec().getObjId()) &&
                                kind.equals(record.getSpec().getKind())
                        )) {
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

                            // The reply's creation time is kept, and the reply type lets the
                            // deletion filter above find this record by the reply's name.
                            spec.setCreateInstant(reply.getSpec().getCreationTime());
                            spec.setCommentType(CommentType.reply);
                            spec.setCommentMetadata(reply.getMetadata().getName());
                            record.setSpec(spec);

                            return reactiveExtensionClient.create(record);
                        })
                )
                .then();
        return mono;
    }

    /**
     * A set deletionTimestamp means deletion is under way, so the records are removed while the
     * reply still exists.
     */
    private boolean isDeleted(Reply reply) {
        return reply.getMetadata().getDeletionTimestamp() != null;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers for Reply, so each reply change, including the deletion mark, calls reconcile
        // with the reply's name.
        return builder
                .extension(new Reply())
                .build();
    }
}
