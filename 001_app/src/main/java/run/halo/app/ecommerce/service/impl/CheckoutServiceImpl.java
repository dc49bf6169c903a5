package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CouponDetail;
import run.halo.app.ecommerce.model.CouponRejection;
import run.halo.app.ecommerce.model.DiscountResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.util.SecurityUtils;

/**
 * Prices a checkout at the variants' current prices: the order discount (by code, else the best
 * automatic one) and the customer's own coupons come off the subtotal. The shop charges no
 * shipping.
 */
@Service
@RequiredArgsConstructor
class CheckoutServiceImpl implements CheckoutService {

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    private final DiscountService discountService;

    private final CouponService couponService;

    private final CustomerCouponRepository customerCouponRepository;

    private final CustomerService customerService;

    private static BigDecimal money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public Mono<CalculateResult> calculate(CheckoutContext checkoutContext) {
        var currentCustomerId = SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(customer -> Optional.of(customer.getId()))
            .defaultIfEmpty(Optional.empty());
        return Mono.zip(variants(checkoutContext.getItems()), currentCustomerId)
            .flatMap(tuple -> calculate(CheckoutCalculateContext.builder()
                .checkoutContext(checkoutContext)
                .productVariantMap(tuple.getT1())
                .customerId(tuple.getT2().orElse(null))
                .build()));
    }

    @Override
    public Mono<CalculateResult> calculate(CheckoutCalculateContext calculateContext) {
        var context = calculateContext.checkoutContext();
        var variantMap = calculateContext.productVariantMap();
        var customerId = calculateContext.customerId();
        if (!variantMap.keySet().containsAll(context.getItems().stream()
            .map(VerifiedCheckoutItem::getProductVariantId).toList())) {
            return Mono.error(variantsNotFound());
        }
        var details = context.getItems().stream().map(item -> {
            var variant = variantMap.get(item.getProductVariantId());
            var salePrice = variant.getPrice();
            return CalculateResult.ItemPriceDetail.builder()
                .productId(variant.getProductId())
                .salePrice(salePrice)
                .originalPrice(Optional.ofNullable(variant.getOriginalPrice()).orElse(salePrice))
                .saleSubtotal(money(salePrice.multiply(BigDecimal.valueOf(item.getQuantity()))))
                .build();
        }).toList();
        var subtotal = details.stream().map(CalculateResult.ItemPriceDetail::saleSubtotal)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        return discountService.resolveDiscount(context.getDiscountCode(), customerId, subtotal,
                details)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMap(discount -> resolveCoupons(context.getCustomerCouponIds(), customerId,
                subtotal, details, discount.isPresent())
                .map(coupons -> result(details, subtotal, discount.orElse(null), coupons)));
    }

    /**
     * The coupons that are the customer's are resolved; the others are refused as not found.
     */
    private Mono<CouponResult> resolveCoupons(@Nullable List<Long> customerCouponIds,
        @Nullable Long customerId, BigDecimal subtotal,
        List<CalculateResult.ItemPriceDetail> details, boolean hasDiscount) {
        if (customerCouponIds == null || customerCouponIds.isEmpty()) {
            return Mono.just(new CouponResult(List.of(), List.of()));
        }
        return customerCouponRepository.findAllById(customerCouponIds)
            .filter(coupon -> customerId != null
                && Objects.equals(customerId, coupon.getCustomerId()))
            .map(CustomerCoupon::getId)
            .collectList()
            .flatMap(owned -> couponService.resolveCoupons(
                    customerCouponIds.stream().filter(owned::contains).toList(), subtotal,
                    details, hasDiscount)
                .map(resolution -> {
                    var rejected = new ArrayList<>(resolution.rejectedCoupons());
                    customerCouponIds.stream().filter(id -> !owned.contains(id))
                        .forEach(id -> rejected.add(CouponRejection.builder()
                            .customerCouponId(id)
                            .reasonCode("notFound")
                            .reasonMessage("Coupon not found.")
                            .build()));
                    rejected.sort(Comparator.comparing(CouponRejection::customerCouponId));
                    return new CouponResult(resolution.appliedCoupons().stream()
                        .map(coupon -> new CouponDetail(coupon.customerCouponId(),
                            coupon.couponName(), money(coupon.discountAmount())))
                        .sorted(Comparator.comparing(CouponDetail::customerCouponId))
                        .toList(), rejected);
                }));
    }

    private static CalculateResult result(List<CalculateResult.ItemPriceDetail> details,
        BigDecimal subtotal, @Nullable DiscountResponse discount, CouponResult coupons) {
        var shipping = money(BigDecimal.ZERO);
        var total = money(subtotal.add(shipping));
        var orderDiscount = money(discount != null
            && discount.getCalculatedDiscountAmount() != null
            ? discount.getCalculatedDiscountAmount() : BigDecimal.ZERO);
        var couponDiscount = coupons.applied().stream().map(CouponDetail::discountAmount)
            .reduce(money(BigDecimal.ZERO), BigDecimal::add);
        var discountAmount = orderDiscount.add(couponDiscount).min(total);
        return CalculateResult.builder()
            .itemDetails(details)
            .subtotalAmount(money(subtotal))
            .shippingAmount(shipping)
            .totalAmount(total)
            .discountId(discount != null ? discount.getId() : null)
            .discountCode(discount != null ? discount.getCode() : null)
            .discountName(discount != null ? discount.getName() : null)
            .orderDiscountAmount(orderDiscount)
            .appliedCoupons(coupons.applied())
            .rejectedCoupons(coupons.rejected())
            .couponDiscountAmount(couponDiscount)
            .discountAmount(discountAmount)
            .payableAmount(total.subtract(discountAmount))
            .build();
    }

    private record CouponResult(List<CouponDetail> applied, List<CouponRejection> rejected) {
    }

    @Override
    public Mono<CheckoutContext> createContext(@Nullable Long customerId,
        PrepareCheckoutRequest request) {
        var items = request.getItems();
        return variants(items.stream().map(item -> VerifiedCheckoutItem.builder()
                .productVariantId(item.getProductVariantId()).build()).toList())
            .filter(variantMap -> variantMap.size() == items.size() && variantMap.values()
                .stream().allMatch(variant -> ProductVariant.ProductVariantStatus.PUBLISHED
                    .equals(variant.getStatus())
                    && !ProductVariant.PricingType.INQUIRY.equals(variant.getPricingType())
                    && variant.getPrice() != null))
            .switchIfEmpty(Mono.error(CheckoutServiceImpl::variantsNotFound))
            .flatMap(variantMap -> productRepository.findAllById(variantMap.values().stream()
                    .map(ProductVariant::getProductId).distinct().toList())
                .filter(product -> Product.ProductStatus.PUBLISHED.equals(product.getStatus())
                    && !Product.ProductType.EXTERNAL.equals(product.getProductType()))
                .count()
                .filter(published -> published == variantMap.values().stream()
                    .map(ProductVariant::getProductId).distinct().count())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.order.productsNotFound", null,
                    "One or more Products not found or not available")))
                .flatMap(ignored -> {
                    var verified = items.stream().map(item -> {
                        var variant = variantMap.get(item.getProductVariantId());
                        if (Boolean.TRUE.equals(variant.getTrackInventory())
                            && variant.getStock() < item.getQuantity()) {
                            throw new BadRequestException(
                                "problemDetail.ecommerce.order.insufficientStock",
                                new Object[] {variant.getId()},
                                "Insufficient stock for product variant: " + variant.getId());
                        }
                        return VerifiedCheckoutItem.builder()
                            .productVariantId(variant.getId())
                            .quantity(item.getQuantity())
                            .selectedShippingRateId(item.getSelectedShippingRateId())
                            .price(variant.getPrice())
                            .build();
                    }).toList();
                    var context = CheckoutContext.builder()
                        .id(UUID.randomUUID().toString())
                        .items(verified)
                        .isShippingRequired(variantMap.values().stream()
                            .anyMatch(variant -> Boolean.TRUE.equals(
                                variant.getIsShippingRequired())))
                        .source(request.getSource())
                        .build();
                    return calculate(CheckoutCalculateContext.builder()
                        .checkoutContext(context)
                        .productVariantMap(variantMap)
                        .customerId(customerId)
                        .build())
                        .doOnNext(context::setCalculateResult)
                        .thenReturn(context);
                }));
    }

    @Override
    public Mono<Void> cleanUpContext(ServerWebExchange exchange,
        CheckoutContext checkoutContext) {
        return exchange.getSession()
            .filter(session -> {
                var current = CheckoutService.getCheckoutContextFromSession(session);
                return current != null && Objects.equals(current.getId(),
                    checkoutContext.getId());
            })
            .doOnNext(CheckoutService::removeCheckoutContextFromSession)
            .then();
    }

    private Mono<Map<Long, ProductVariant>> variants(List<VerifiedCheckoutItem> items) {
        return productVariantRepository.findAllById(items.stream()
                .map(VerifiedCheckoutItem::getProductVariantId).toList())
            .collectMap(ProductVariant::getId, Function.identity());
    }

    private static BadRequestException variantsNotFound() {
        return new BadRequestException("problemDetail.ecommerce.order.productVariantsNotFound",
            null, "One or more product variants not found or not available");
    }
}
