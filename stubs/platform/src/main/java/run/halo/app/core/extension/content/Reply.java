package run.halo.app.core.extension.content;

import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a reply to a comment.
 */
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Reply", plural = "replies",
    singular = "reply")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Reply extends AbstractExtension {

    private ReplySpec spec;

    /**
     * What a reply is.
     */
    @Data
    public static class ReplySpec {
        private String content;
        private String commentName;
        private Comment.CommentOwner owner;
        private Instant creationTime;
    }
}
