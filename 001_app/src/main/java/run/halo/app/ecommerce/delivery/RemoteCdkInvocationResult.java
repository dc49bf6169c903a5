package run.halo.app.ecommerce.delivery;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What a call of a remote CDK server came back with: its status, its body, and the codes read
 * from the body, or why they could not be read.
 */
public record RemoteCdkInvocationResult(
    Integer statusCode,
    String responseBody,
    @Nullable List<RemoteCdkItem> responses,
    @Nullable String parseError
) {

    public boolean isSuccessful() {
        return statusCode != null && statusCode >= 200 && statusCode < 300;
    }
}
