package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.service.CdkService;

@Service
@RequiredArgsConstructor
class CdkServiceImpl implements CdkService {

    private final CdkRepository cdkRepository;

    private final Clock clock = Clock.systemUTC();

    private static int capacity(Cdk cdk) {
        return cdk.getCapacity() != null ? cdk.getCapacity() : 1;
    }

    @Override
    public Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        Integer quantity) {
        return cdkRepository.findAllByOrderItemId(orderItemId).collectList()
            .flatMapMany(held -> {
                int missing = quantity - held.stream().mapToInt(CdkServiceImpl::capacity).sum();
                if (missing <= 0) {
                    return Flux.fromIterable(held);
                }
                return cdkRepository.lockAvailable(productVariantId, missing).collectList()
                    .flatMapMany(available -> {
                        var chosen = new ArrayList<Cdk>();
                        int covered = 0;
                        for (var cdk : available) {
                            if (covered >= missing) {
                                break;
                            }
                            chosen.add(cdk);
                            covered += capacity(cdk);
                        }
                        if (covered < missing) {
                            return Flux.error(new ServerWebInputException(
                                "Not enough CDKs in the pool of variant " + productVariantId
                                    + " for order item " + orderItemId));
                        }
                        var now = clock.instant();
                        chosen.forEach(cdk -> {
                            cdk.setStatus(Cdk.CdkStatus.SOLD);
                            cdk.setOrderId(orderId);
                            cdk.setOrderItemId(orderItemId);
                            cdk.setSoldAt(now);
                        });
                        return Flux.concat(Flux.fromIterable(held),
                            cdkRepository.saveAll(chosen));
                    });
            })
            .map(Cdk::getId);
    }

    @Override
    public Flux<Cdk> saveAllCdks(List<Cdk> cdks) {
        return cdkRepository.saveAll(cdks);
    }

    @Override
    public Flux<Cdk> findByOrderItemId(Long orderItemId) {
        return cdkRepository.findAllByOrderItemId(orderItemId);
    }

    @Override
    public Mono<Long> countAvailableCapacity(Long productVariantId) {
        return cdkRepository.sumAvailableCapacity(productVariantId);
    }
}
