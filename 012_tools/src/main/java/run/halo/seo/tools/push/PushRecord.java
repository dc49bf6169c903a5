package run.halo.seo.tools.push;

import java.time.Instant;
import java.util.List;

import lombok.Data;

/**
 * One push as stored in the push-records collection.
 */
@Data
public class PushRecord {

    private String id;

    private List<String> urls;

    private String searchEngine;

    private Status status;

    private Integer httpStatusCode;

    private String requestUrl;

    private String requestBody;

    private String responseBody;

    private String errorMessage;

    private Instant pushedAt;

    public enum Status {
        SUCCESS, FAILED
    }
}
