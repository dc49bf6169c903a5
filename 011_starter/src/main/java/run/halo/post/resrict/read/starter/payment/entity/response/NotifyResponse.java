package run.halo.post.resrict.read.starter.payment.entity.response;

import lombok.Builder;
import lombok.Data;

/**
 * The answer to a WeChat Pay notification: code SUCCESS or FAIL and a message.
 */
@Data
@Builder
public class NotifyResponse {
    private String code;
    private String message;
}
