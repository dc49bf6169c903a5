package run.halo.app.ecommerce.delivery;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.CdkService;
import run.halo.app.ecommerce.service.CustomerService;

@Slf4j
@Component
@RequiredArgsConstructor
class CdkDeliveryHandler implements VirtualDeliveryHandler {

    private final CdkService cdkService;

    private final RemoteCdkClient remoteCdkClient;

    private final CdkReplenishmentService cdkReplenishmentService;

    private final OrderRepository orderRepository;

    private final CustomerService customerService;

    private Clock clock = Clock.systemUTC();

    @Override
    public boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType) {
        return VirtualDeliveryConfig.DeliveryType.CDK.equals(deliveryType);
    }

    @Override
    public Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData) {
        if (!(configData instanceof CdkDeliveryConfig cdkConfig)) {
            return Mono.error(new IllegalArgumentException(
                "Invalid config type for CDK delivery: "
                    + (configData != null ? configData.getClass().getName() : "null")));
        }

        if (!Boolean.TRUE.equals(cdkConfig.getIsEnabled())) {
            return allocateFromPool(orderItem);
        }

        var generator = cdkConfig.getGenerator();

        if (CdkDeliveryConfig.CdkGenerator.REMOTE.equals(generator)) {
            return deliverFromRemote(orderItem, cdkConfig);
        }

        return deliverFromPool(orderItem, cdkConfig);
    }

    private Mono<Void> deliverFromPool(OrderItem orderItem, CdkDeliveryConfig cdkConfig) {
        var productVariantId = orderItem.getProductVariantId();

        return allocateFromPool(orderItem)
            .onErrorResume(ServerWebInputException.class, error ->
                replenishAndRetryAllocation(orderItem, cdkConfig, error)
            )
            .then(triggerLowStockReplenishment(productVariantId, cdkConfig));
    }

    private Mono<Void> allocateFromPool(OrderItem orderItem) {
        var productVariantId = orderItem.getProductVariantId();
        return cdkService.allocateCdks(
                productVariantId,
                orderItem.getId(),
                orderItem.getOrderId(),
                orderItem.getQuantity()
            )
            .collectList()
            .doOnNext(cdkIds -> log.info("Allocated {} CDKs for order item {}", cdkIds.size(),
                orderItem.getId()))
            .then();
    }

    private Mono<Void> replenishAndRetryAllocation(OrderItem orderItem,
        CdkDeliveryConfig cdkConfig, ServerWebInputException allocationError) {
        var productVariantId = orderItem.getProductVariantId();
        if (!hasReplenishmentConfig(cdkConfig)) {
            return Mono.error(allocationError);
        }
        log.info("CDK allocation failed for variant {}, attempting replenishment before retry",
            productVariantId);
        return cdkReplenishmentService.replenishIfNeeded(
                productVariantId,
                cdkConfig,
                orderItem.getQuantity().intValue()
            )
            .then(allocateFromPool(orderItem));
    }

    private Mono<Void> triggerLowStockReplenishment(Long productVariantId,
        CdkDeliveryConfig cdkConfig) {
        return Mono.defer(() -> cdkReplenishmentService.replenishIfNeeded(productVariantId,
            cdkConfig)
            .onErrorResume(e -> {
                log.warn("CDK replenishment failed for variant {}", productVariantId, e);
                return Mono.empty();
            }));
    }

    private static boolean hasReplenishmentConfig(CdkDeliveryConfig cdkConfig) {
        var repConfig = cdkConfig.getReplenishmentConfig();
        return repConfig != null && StringUtils.hasText(repConfig.url());
    }

    private Mono<Void> deliverFromRemote(OrderItem orderItem, CdkDeliveryConfig cdkConfig) {
        var remoteServerConfig = cdkConfig.getRemoteServerConfig();

        return buildRemoteCdkBody(orderItem)
            .flatMap(body ->
                remoteCdkClient.fetchCdks(remoteServerConfig, body)
                    .flatMapMany(Flux::fromIterable)
                    .map(rcr -> Cdk.builder()
                        .code(rcr.code())
                        .secret(rcr.secret())
                        .capacity(rcr.capacity() != null ? rcr.capacity().intValue() : 1)
                        .status(Cdk.CdkStatus.SOLD)
                        .orderItemId(orderItem.getId())
                        .orderId(orderItem.getOrderId())
                        .soldAt(clock.instant())
                        .productVariantId(orderItem.getProductVariantId())
                        .build())
                    .collectList()
                    .filter(cdks -> {
                        var totalCapacity = cdks.stream()
                            .mapToInt(c -> c.getCapacity() != null ? c.getCapacity().intValue() : 1)
                            .sum();
                        return totalCapacity >= orderItem.getQuantity().intValue();
                    })
                    .switchIfEmpty(Mono.error(() ->
                        new ServerWebInputException(
                            "Not enough CDK capacity available for order item ID: "
                                + orderItem.getId())))
                    .flatMap(remoteCdks -> cdkService.saveAllCdks(remoteCdks)
                        .doOnNext(cdk -> log.info("Remote CDK allocated for order item {}",
                            orderItem.getId()))
                        .then())
            );
    }

    private Mono<RemoteCdkBody> buildRemoteCdkBody(OrderItem orderItem) {
        return orderRepository.findById(orderItem.getOrderId())
            .switchIfEmpty(Mono.error(() -> new IllegalStateException(
                "Order not found for order item " + orderItem.getId())))
            .flatMap(order -> {
                var customerId = order.getCustomerId();
                if (customerId == null) {
                    return Mono.error(new IllegalStateException(
                        "Customer not found for order item " + orderItem.getId()));
                }
                return customerService.findById(customerId)
                    .map(CustomerBody::from)
                    .map(customer -> RemoteCdkBody.builder()
                        .orderItem(OrderItemBody.from(orderItem))
                        .order(OrderBody.from(order))
                        .customer(customer)
                        .dryRun(false)
                        .build());
            });
    }

}
