package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.delivery.RemoteCdkBody;
import run.halo.app.ecommerce.delivery.RemoteCdkItem;

/**
 * The report of a dry-run call of a remote CDK server: what was sent, what came back and whether
 * it is what delivery needs.
 */
@Builder
public record CdkRemoteTestResponse(
    String url,
    boolean tokenConfigured,
    RemoteCdkBody requestBody,
    Integer statusCode,
    String rawResponseBody,
    List<RemoteCdkItem> responseItems,
    int totalCapacity,
    boolean matchesExpectation,
    List<String> validationErrors
) {
}
