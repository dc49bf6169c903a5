/*
 * Defines a Halo extension under group post.restrict.halo.run, version v1alpha1, recording a
 * comment by a user. Its spec holds the user id, a CommentType, comment metadata as a string and a
 * creation instant, all marked required, plus optional post and object ids. Lombok's equals,
 * hashCode and toString include the inherited metadata.
 */
package run.halo.post.resrict.read.starter.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.constant.CommentType;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@GVK(kind = CommentRecord.KIND, group = "post.restrict.halo.run",
        version = "v1alpha1", plural = "commentrecords", singular = "commentRecord")
public class CommentRecord extends AbstractExtension {
    public static final String KIND = "CommentRecord";
    @Schema(requiredMode = REQUIRED)
    private RecordSpec spec;

    @Data
    public static class RecordSpec {
        @Schema(requiredMode = REQUIRED)
        private String userId;

        private String postId;

        @Schema(requiredMode = REQUIRED)
        private Instant createInstant;
        @Schema(requiredMode = REQUIRED)
        private CommentType commentType;
        /**
         * Starts as "Post" on every new spec; set it to name another content kind.
         */
        private String kind = "Post";
        private String objId;
        @Schema(requiredMode = REQUIRED)
        private String commentMetadata;
    }
}
