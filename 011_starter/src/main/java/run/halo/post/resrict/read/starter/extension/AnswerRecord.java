/*
 * Defines a Halo extension stored under group post.restrict.halo.run, version v1alpha1, whose spec
 * records an answer value against a session id, with optional post and object ids and a creation
 * instant. Lombok's equals, hashCode and toString include the inherited metadata.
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

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(kind = AnswerRecord.KIND, group = "post.restrict.halo.run",
        version = "v1alpha1", plural = "answerRecords", singular = "answerRecord")
public class AnswerRecord extends AbstractExtension {
    public static final String KIND = "AnswerRecord";
    /**
     * Public constant holding the cookie name ANSWER_SESSION_KEY; nothing in this class reads it.
     */
    public static final String Cookie = "ANSWER_SESSION_KEY";

    @Schema(requiredMode = REQUIRED)
    private RecordSpec spec;

    @Data
    public static class RecordSpec {
        @Schema(requiredMode = REQUIRED)
        private String sessionId;

        private String postId;

        private String objId;
        @Schema(requiredMode = REQUIRED)
        private String answerVal;

        /**
         * Holds "Post" on every new spec until a setter replaces it.
         */
        private String kind = "Post";

        @Schema(requiredMode = REQUIRED)
        private Instant createInstant;
    }
}
