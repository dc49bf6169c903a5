package run.halo.post.resrict.read.starter.entity;

import lombok.Builder;
import lombok.Data;

/**
 * What a reader is shown to unlock by scan: the code to send to the Official Account, its QR
 * image and its name.
 */
@Data
@Builder
public class PostScanCodeResult {
    private String code;
    private String qrImg;
    private String name;
}
