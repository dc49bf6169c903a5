package run.halo.post.resrict.read.starter.request;

import lombok.Data;

/**
 * The code the Official Account replied with, as the reader enters it.
 */
@Data
public class QrCheckRequest {
    private String code;
}
