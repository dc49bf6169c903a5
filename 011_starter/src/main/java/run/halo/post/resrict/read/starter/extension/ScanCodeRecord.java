/*
 * Tracks one scan-code verification as a Halo extension: the spec pairs an original code with the
 * responded code, a status and a creation time, and ties them to a post by metadata name and
 * objId.
 */
package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.constant.ScanStatus;

@Data
@GVK(kind = ScanCodeRecord.KIND, group = "post.restrict.halo.run",
        plural = "scanCodeRecords", singular = "scanCodeRecord", version = "v1alpha1")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ScanCodeRecord extends AbstractExtension {
    public static final String KIND = "PostScanCodeRecord";

    public static final String Cookie = "SCANCODE_SESSION_KEY";

    private ScanCodeRecordSpec spec;

    @Data
    public static class ScanCodeRecordSpec {
        //原始验证码
        private String originalCode;
        //应答验证码
        private String respondCode;
        //扫码验证状态
        private ScanStatus status;

        private Instant createInstant;

        //Post metadata name
        private String postMetadataName;

        /**
         * Defaults to Post when the kind is not set.
         */
        private String kind = "Post";

        //所属实体id
        private String objId;
    }
}
