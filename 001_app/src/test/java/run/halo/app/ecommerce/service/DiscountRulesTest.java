package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Mono;
import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.Discount;
import run.halo.app.ecommerce.entity.DiscountScope;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult.ItemPriceDetail;
import run.halo.app.ecommerce.repository.DiscountUsageRepository;

/**
 * How discounts are computed and when they are refused.
 */
class DiscountRulesTest {

    private final DiscountCalculator calculator = new DiscountCalculator();

    private final DiscountUsageRepository usages = mock(DiscountUsageRepository.class);

    private final DiscountValidator validator = new DiscountValidator(usages);

    private static ItemPriceDetail item(long productId, String original, String sale, int qty) {
        return new ItemPriceDetail(productId, new BigDecimal(original), new BigDecimal(sale),
            new BigDecimal(sale).multiply(BigDecimal.valueOf(qty)));
    }

    private final List<ItemPriceDetail> items =
        List.of(item(1, "100", "100", 2), item(2, "50", "40", 1), item(3, "30", "30", 1));

    private BigDecimal calculate(CalculationType type, String value, String max,
        DiscountScope scope, boolean excludeSaleItems, Set<Long> excluded, Set<Long> qualifying) {
        return calculator.calculate(type, new BigDecimal(value),
            max == null ? null : new BigDecimal(max), scope, excludeSaleItems, items, excluded,
            qualifying);
    }

    @Test
    void percentageAndAmountFollowScopeExclusionsAndCaps() {
        assertThat(calculate(CalculationType.PERCENTAGE, "10", null, DiscountScope.SUBTOTAL,
            false, Set.of(), Set.of())).isEqualByComparingTo("27");
        assertThat(calculate(CalculationType.PERCENTAGE, "10", "15", DiscountScope.SUBTOTAL,
            false, Set.of(), Set.of())).isEqualByComparingTo("15");
        assertThat(calculate(CalculationType.PERCENTAGE, "10", null, DiscountScope.SUBTOTAL,
            true, Set.of(3L), Set.of())).isEqualByComparingTo("20");
        assertThat(calculate(CalculationType.AMOUNT, "50", null,
            DiscountScope.QUALIFYING_ITEMS, false, Set.of(), Set.of(3L)))
            .isEqualByComparingTo("30");
        assertThat(calculate(CalculationType.AMOUNT, "50", null,
            DiscountScope.QUALIFYING_ITEMS, false, Set.of(), Set.of())).isZero();
    }

    private static String refusal(Mono<Void> check) {
        try {
            check.block();
            return null;
        } catch (BadRequestException e) {
            return e.getDetailMessageCode();
        }
    }

    private static Discount.DiscountBuilder valid() {
        return Discount.builder().id(1L).isEnabled(true).usageCount(0);
    }

    @Test
    void discountsOutOfTheirRulesAreRefused() {
        var now = Instant.now();
        var subtotal = new BigDecimal("100");
        assertThat(refusal(validator.validate(valid().build(), 7L, subtotal))).isNull();
        assertThat(refusal(validator.validate(valid().isEnabled(false).build(), 7L, subtotal)))
            .endsWith("discount.notEnabled");
        assertThat(refusal(validator.validate(valid().startsAt(now.plusSeconds(60)).build(), 7L,
            subtotal))).endsWith("discount.notYetValid");
        assertThat(refusal(validator.validate(valid().endsAt(now.minusSeconds(60)).build(), 7L,
            subtotal))).endsWith("discount.expired");
        assertThat(refusal(validator.validate(valid().totalUsageLimit(3).usageCount(3).build(),
            7L, subtotal))).endsWith("discount.usageLimitReached");
        assertThat(refusal(validator.validate(valid().minOrderAmount(new BigDecimal("100.01"))
            .build(), 7L, subtotal))).endsWith("discount.minOrderAmountNotMet");

        when(usages.countByDiscountIdAndCustomerId(1L, 7L)).thenReturn(Mono.just(1L));
        assertThat(refusal(validator.validate(valid().usageLimitPerCustomer(1).build(), 7L,
            subtotal))).endsWith("discount.customerUsageLimitReached");
        assertThat(refusal(validator.validate(valid().usageLimitPerCustomer(2).build(), 7L,
            subtotal))).isNull();

        assertThat(refusal(validator.validateAutomaticLimit(4))).isNull();
        assertThat(refusal(validator.validateAutomaticLimit(5)))
            .endsWith("discount.automaticLimitReached");
    }
}
