package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;

@Repository
public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {

    Mono<PaymentSession> findBySessionCode(String sessionCode);

    Mono<PaymentSession> findByGatewayTradeNo(String gatewayTradeNo);

    Flux<PaymentSession> findAllByOrderId(Long orderId);

    Flux<PaymentSession> findAllByOrderIdAndStatusIn(Long orderId,
        Collection<PaymentSession.PaymentSessionStatus> statuses);
}
