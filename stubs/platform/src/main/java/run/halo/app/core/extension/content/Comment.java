package run.halo.app.core.extension.content;

import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

/**
 * Platform stand-in: a comment on a post or page.
 */
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Comment", plural = "comments",
    singular = "comment")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Comment extends AbstractExtension {

    private CommentSpec spec;

    private CommentStatus status;

    /**
     * What a comment is.
     */
    @Data
    public static class CommentSpec {
        private String content;
        private Ref subjectRef;
        private CommentOwner owner;
        private Instant creationTime;
    }

    /**
     * Who wrote a comment or reply.
     */
    @Data
    public static class CommentOwner {
        private String kind;
        private String name;
    }

    /**
     * What became of a comment.
     */
    @Data
    public static class CommentStatus {
        private Integer replyCount;
    }
}
