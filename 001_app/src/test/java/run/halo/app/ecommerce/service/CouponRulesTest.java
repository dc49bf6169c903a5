package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Mono;
import run.halo.app.ecommerce.entity.Coupon;
import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.entity.CustomerCouponStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CouponRejection;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;

/**
 * When a coupon may be claimed, used and combined.
 */
class CouponRulesTest {

    private final CustomerCouponRepository issued = mock(CustomerCouponRepository.class);

    private final CouponValidator validator = new CouponValidator(issued);

    private static String refusal(Mono<Void> check) {
        try {
            check.block();
            return null;
        } catch (BadRequestException e) {
            return e.getDetailMessageCode();
        }
    }

    private static Coupon.CouponBuilder valid() {
        return Coupon.builder().id(1L).name("Five off").isEnabled(true).issuedCount(0);
    }

    @Test
    void claimsOutOfTheCouponRulesAreRefused() {
        var now = Instant.now();
        assertThat(refusal(validator.validateForClaim(valid().build(), 7L))).isNull();
        assertThat(refusal(validator.validateForClaim(valid().isEnabled(false).build(), 7L)))
            .endsWith("coupon.notEnabled");
        assertThat(refusal(validator.validateForClaim(valid().startsAt(now.plusSeconds(60))
            .build(), 7L))).endsWith("coupon.notYetValid");
        assertThat(refusal(validator.validateForClaim(valid().endsAt(now.minusSeconds(60))
            .build(), 7L))).endsWith("coupon.expired");
        assertThat(refusal(validator.validateForClaim(valid().totalCount(2).issuedCount(2)
            .build(), 7L))).endsWith("coupon.allIssued");

        when(issued.countByCouponIdAndCustomerId(1L, 7L)).thenReturn(Mono.just(2L));
        assertThat(refusal(validator.validateForClaim(valid().perCustomerLimit(2).build(), 7L)))
            .endsWith("coupon.customerLimitReached");
        assertThat(refusal(validator.validateForClaim(valid().perCustomerLimit(3).build(), 7L)))
            .isNull();
    }

    @Test
    void usedExpiredOrUnmetCouponsAreNotUsable() {
        var used = CustomerCoupon.builder().status(CustomerCouponStatus.USED).build();
        var expired = CustomerCoupon.builder().status(CustomerCouponStatus.AVAILABLE)
            .expiresAt(Instant.now().minusSeconds(1)).build();
        assertThat(refusal(validator.validateForCheckout(used, BigDecimal.TEN)))
            .endsWith("coupon.notAvailable");
        assertThat(refusal(validator.validateForCheckout(expired, BigDecimal.TEN)))
            .endsWith("coupon.couponExpired");
        assertThat(validator.validateForCheckoutNonFatal(expired, 3L, "Five off"))
            .map(CouponRejection::reasonCode).contains("couponExpired");
        assertThat(validator.checkMinOrderAmount(valid().minOrderAmount(BigDecimal.TEN).build(),
            3L, new BigDecimal("9.99"))).map(CouponRejection::reasonCode)
            .contains("minOrderAmountNotMet");
        assertThat(validator.checkMinOrderAmount(valid().minOrderAmount(BigDecimal.TEN).build(),
            3L, BigDecimal.TEN)).isEqualTo(Optional.empty());
    }

    @Test
    void incompatibleCombinationsAreRefused() {
        var alone = valid().combineWithOrderDiscount(false).combineWithCoupons(false).build();
        var friendly = valid().combineWithOrderDiscount(true).combineWithCoupons(true).build();
        assertThat(refusal(validator.validateCombinations(List.of(alone), false, 1))).isNull();
        assertThat(refusal(validator.validateCombinations(List.of(alone), true, 1)))
            .endsWith("coupon.incompatibleWithDiscount");
        assertThat(refusal(validator.validateCombinations(List.of(friendly, alone), false, 2)))
            .endsWith("coupon.incompatibleWithOtherCoupons");
        assertThat(refusal(validator.validateCombinations(List.of(friendly, friendly), true, 2)))
            .isNull();
    }
}
