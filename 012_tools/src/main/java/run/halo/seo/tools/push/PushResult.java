package run.halo.seo.tools.push;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What one push to one engine gave: the URLs, whether the engine took them, and the exchange
 * (the HTTP status is null when no answer came).
 */
@Getter
@AllArgsConstructor
public class PushResult {

    private final String engineName;

    private final List<String> urls;

    private final boolean success;

    private final Integer httpStatusCode;

    private final String requestUrl;

    private final String requestBody;

    private final String responseBody;

    private final String errorMessage;

    public static PushResult success(String engine, String url, int status, String requestUrl,
        String requestBody, String responseBody) {
        return success(engine, List.of(url), status, requestUrl, requestBody, responseBody);
    }

    public static PushResult success(String engine, List<String> urls, int status,
        String requestUrl, String requestBody, String responseBody) {
        return new PushResult(engine, urls, true, status, requestUrl, requestBody, responseBody,
            null);
    }

    public static PushResult failure(String engine, String url, String message) {
        return failure(engine, List.of(url), message);
    }

    public static PushResult failure(String engine, List<String> urls, String message) {
        return new PushResult(engine, urls, false, null, null, null, null, message);
    }

    public static PushResult failure(String engine, String url, int status, String requestUrl,
        String requestBody, String responseBody) {
        return failure(engine, List.of(url), status, requestUrl, requestBody, responseBody);
    }

    public static PushResult failure(String engine, List<String> urls, int status,
        String requestUrl, String requestBody, String responseBody) {
        return new PushResult(engine, urls, false, status, requestUrl, requestBody, responseBody,
            null);
    }
}
