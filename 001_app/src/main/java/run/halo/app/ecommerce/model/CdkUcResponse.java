package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Cdk;

/**
 * A CDK code delivered to the customer.
 */
@Builder
public record CdkUcResponse(
    String code,
    String secret,
    Cdk.CdkStatus status,
    Instant soldAt,
    Instant expireAt,
    String remark
) {
}
