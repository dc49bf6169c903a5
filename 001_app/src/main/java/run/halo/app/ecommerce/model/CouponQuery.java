/*
 * Filter for coupon lookups with an optional keyword and enabled flag, either of which may be
 * null.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Builder
public record CouponQuery(
    @Nullable String keyword, 
    @Nullable Boolean isEnabled) {
}
