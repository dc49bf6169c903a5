package run.halo.app.ecommerce.delivery;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.service.CdkService;

/**
 * Asks the replenishment URL for the missing units ({@code {productVariantId, quantity}}, POSTed
 * as JSON) and puts the codes it answers into the pool.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class CdkReplenishmentServiceImpl implements CdkReplenishmentService {

    private final CdkService cdkService;

    private final RemoteCdkClient remoteCdkClient;

    @Override
    public Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config,
        int required) {
        var replenishment = config.getReplenishmentConfig();
        if (replenishment == null || !StringUtils.hasText(replenishment.url())) {
            return Mono.empty();
        }
        return cdkService.countAvailableCapacity(productVariantId)
            .filter(available -> available < required)
            .flatMap(available -> remoteCdkClient.fetchCdks(
                new CdkDeliveryConfig.RemoteServerConfig(replenishment.url(), null),
                Map.of("productVariantId", productVariantId,
                    "quantity", required - available)))
            .flatMap(items -> cdkService.saveAllCdks(items.stream()
                    .map(item -> Cdk.builder()
                        .productVariantId(productVariantId)
                        .code(item.code())
                        .secret(item.secret())
                        .capacity(item.capacity() != null ? item.capacity() : 1)
                        .status(Cdk.CdkStatus.AVAILABLE)
                        .build())
                    .toList())
                .count()
                .doOnNext(count -> log.info("Replenished {} CDKs for variant {}", count,
                    productVariantId)))
            .then();
    }

    @Override
    public Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config) {
        return replenishIfNeeded(productVariantId, config, 1);
    }
}
