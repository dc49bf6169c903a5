/*
 * Defines a Halo extension under group post.restrict.halo.run, version v1alpha1, recording a user
 * against a post or another object, with a creation instant.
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

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@GVK(kind = LoginRecord.KIND, group = "post.restrict.halo.run",
        version = "v1alpha1", plural = "loginrecords", singular = "loginRecord")
public class LoginRecord extends AbstractExtension {
    /**
     * The registered kind comes from this constant, so it is PostLoginRecord rather than the class
     * name.
     */
    public static final String KIND = "PostLoginRecord";
    @Schema(requiredMode = REQUIRED)
    private RecordSpec spec;

    @Data
    public static class RecordSpec {
        @Schema(requiredMode = REQUIRED)
        private String userId;

        private String postId;

        @Schema(requiredMode = REQUIRED)
        private Instant createInstant;

        /**
         * Defaults to "Post"; objId beside it is optional.
         */
        private String kind = "Post";

        private String objId;
    }
}
