package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.DiscountRequest;
import run.halo.app.ecommerce.model.DiscountResponse;

/**
 * Service for managing discount lifecycle, redemption tracking, and discount resolution.
 * Provides CRUD operations, discount resolution (manual and automatic),
 * and usage recording for discount orders tracking.
 */
public interface DiscountService {

    Mono<DiscountResponse> create(DiscountRequest request);

    Mono<DiscountResponse> update(Long id, DiscountRequest request);

    Mono<Void> delete(Long id);

    Mono<DiscountResponse> getById(Long id);

    Mono<Page<DiscountResponse>> page(Pageable pageable);

    /**
     * Resolves discount eligibility and calculates discount amount.
     *
     * @param discountCode manual discount code (nullable)
     * @param customerId customer ID for per-customer limit checks (nullable)
     * @param saleSubtotal the sale subtotal for min order amount validation
     * @param itemDetails individual item price details from fee calculation
     * @return resolved discount response
     */
    Mono<DiscountResponse> resolveDiscount(@Nullable String discountCode,
            @Nullable Long customerId,
            BigDecimal saleSubtotal,
            List<CalculateResult.ItemPriceDetail> itemDetails);

    Mono<Void> recordUsage(Long discountId, Long customerId, Long orderId,
            BigDecimal discountAmount);

    Mono<Void> restoreUsage(Long orderId);

    Mono<DiscountResponse> getDiscountForOrder(Long orderId);
}
