/*
 * Reads and changes payment session rows through reactive repositories. Customer-facing lookups
 * tie each session to an order that belongs to that customer, then enrich the result with its
 * payment method and the provider bean found in the application context. Cancelling, updating
 * status and handling gateway success each run in a transaction: the session is saved first, and
 * only then is an event published through the transactional publisher. Gateway success also tries
 * to mark the order paid, and publishes the paid event only when that update changed a row.
 * Expired pending sessions are swept by one bulk update that is not tied to a transaction.
 */
package run.halo.app.ecommerce.service.impl;

import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.springframework.data.relational.core.query.CriteriaDefinition.from;
import static org.springframework.data.relational.core.query.Query.query;
import static run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus.AUTHORIZED;
import static run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus.SUCCESS;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.reactive.TransactionalEventPublisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.event.PaymentCancelledEvent;
import run.halo.app.ecommerce.event.PaymentFailedEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@AllArgsConstructor
@Slf4j
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final PaymentSessionRepository paymentSessionRepository;

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final R2dbcEntityOperations entityOperations;

    private final ApplicationContext applicationContext;

    private final TransactionalEventPublisher eventPublisher;

    @Override
    public Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode,
                                                                  Long customerId) {
        // zipWhen yields empty when no live order matches both the session's order id and the
        // customer, so the single switchIfEmpty covers three cases: an unknown session code,
        // another customer's order and a soft-deleted order.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(session ->
                orderRepository.findByIdAndCustomerIdAndDeletedAtIsNull(
                    session.getOrderId(), customerId
                )
            )
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException(
                    "problemDetail.ecommerce.paymentSession"
                        + ".notFoundOrNotBelongToYou",
                    null,
                    "Payment session not found or does not belong to you"
                )
            ))
            .flatMap(tuple2 -> {
                var session = tuple2.getT1();
                var order = tuple2.getT2();
                // If the payment method row is gone, this map never runs and the returned Mono
                // completes empty rather than with an error.
                return paymentMethodRepository.findById(session.getPaymentMethodId())
                    .map(method -> {
                        // Get available payment providers
                        var providerMap = getProviderMap();
                        // The provider is null when no PaymentMethodProvider bean reports this
                        // method's provider, and it is passed to the response as is.
                        var provider = providerMap.get(method.getProvider());
                        return PaymentSessionUcResponse.from(order, session, method, provider);
                    });
            });
    }

    @Override
    public Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId) {
        // Sessions are gathered into a list first so that their payment methods can be loaded in
        // one batch query instead of one query per session.
        return paymentSessionRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMapMany(this::convertToConsoleResponse);
    }

    @Override
    public Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // Only sessions in SUCCESS or AUTHORIZED status are listed, and only for an order owned by
        // the customer that is not soft-deleted.
        return orderRepository.findByOrderCodeAndCustomerIdAndDeletedAtIsNull(orderCode,
            customerId).switchIfEmpty(Mono.error(
            () -> new BadRequestException(
                "problemDetail.ecommerce.paymentSession"
                    + ".orderNotFoundOrNotBelongToYou",
                null,
                "Order not found or does not belong to you"
            )
        )).flatMapMany(o -> paymentSessionRepository.findAllByOrderIdAndStatusIn(o.getId(),
            List.of(SUCCESS, AUTHORIZED)).collectList().flatMapMany(
            paymentSessions -> convertToUcResponse(paymentSessions, o)));
    }

    @Override
    @Transactional
    public Mono<PaymentSession> cancelPaymentSession(String sessionCode) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException(
                    "problemDetail.ecommerce.paymentSession"
                        + ".notFound",
                    new Object[] {sessionCode},
                    "Payment session not found: %s".formatted(sessionCode)
                )
            ))
            .flatMap(session -> {
                // SUCCESS is the only status that blocks cancelling. Any other status, CANCELLED
                // included, is overwritten, and the cancel event is published again.
                if (session.getStatus() == PaymentSessionStatus.SUCCESS) {
                    return Mono.error(() -> new IllegalStateException(
                        "Cannot cancel a successful payment session"));
                }

                session.setStatus(PaymentSessionStatus.CANCELLED);
                session.setUpdatedAt(Instant.now());

                // The event is built only after the save succeeds, and thenReturn hands back the
                // saved session once publishing completes.
                return paymentSessionRepository.save(session)
                    .flatMap(savedSession -> eventPublisher.publishEvent(
                            source -> new PaymentCancelledEvent(source,
                                savedSession.getOrderId())
                        )
                        .thenReturn(savedSession));
            });
    }

    @Override
    @Transactional
    public Mono<PaymentSession> updateSessionStatus(String sessionCode,
                                                    PaymentSessionStatus status) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException(
                    "problemDetail.ecommerce.paymentSession"
                        + ".notFound",
                    new Object[] {sessionCode},
                    "Payment session not found: %s".formatted(sessionCode)
                )
            ))
            .flatMap(session -> {
                // Any target status is accepted here, with no check of the current status.
                session.setStatus(status);
                session.setUpdatedAt(Instant.now());

                // paidAt is stamped only for SUCCESS. Unlike handlePaymentSuccess, this path
                // neither updates the order nor publishes a paid event, and FAILED is the only
                // status that publishes an event.
                if (status == PaymentSessionStatus.SUCCESS) {
                    session.setPaidAt(Instant.now());
                }

                return paymentSessionRepository.save(session)
                    .flatMap(savedSession -> {
                        if (PaymentSessionStatus.FAILED == status) {
                            return eventPublisher.publishEvent(
                                    source -> new PaymentFailedEvent(source,
                                        savedSession.getOrderId())
                                )
                                .thenReturn(savedSession);
                        }
                        return Mono.just(savedSession);
                    });
            });
    }

    @Override
    @Transactional
    public Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo) {
        return paymentSessionRepository.findByGatewayTradeNo(gatewayTradeNo)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException(
                    "problemDetail.ecommerce.paymentSession"
                        + ".notFoundForTrade",
                    new Object[] {gatewayTradeNo},
                    "Payment session not found for trade: " + gatewayTradeNo
                )
            ))
            .flatMap(session -> {
                // The status and paidAt are set on every call, so a repeated gateway callback for
                // the same trade number moves paidAt forward.
                session.setStatus(PaymentSessionStatus.SUCCESS);
                session.setPaidAt(Instant.now());
                session.setUpdatedAt(Instant.now());

                // Only an open order still pending payment becomes paid
                return paymentSessionRepository.save(session)
                    .flatMap(savedSession ->
                        orderRepository.tryToMarkOrderAsPaid(savedSession.getOrderId(),
                                savedSession.getPaidAt())
                            .filter(rows -> rows > 0)
                            .flatMap(rows -> eventPublisher.publishEvent(
                                source -> new OrderPaidEvent(source, savedSession.getOrderId())))
                            .thenReturn(savedSession)
                    );
            });
    }

    @Override
    public Mono<Long> cleanExpiredSessions() {
        // One UPDATE statement resolves to the number of rows it changed. For example, a PENDING
        // session whose expire_at is earlier than now becomes EXPIRED, while a PENDING session
        // that has not yet expired, or an AUTHORIZED one, is left unchanged.
        return entityOperations.update(PaymentSession.class)
            .matching(query(from(
                Criteria.where("status").is(PaymentSessionStatus.PENDING),
                Criteria.where("expire_at").lessThan(Instant.now())
            )))
            .apply(Update.update("status", PaymentSessionStatus.EXPIRED));
    }

    private Flux<PaymentSessionConsoleResponse> convertToConsoleResponse(
        List<PaymentSession> sessions
    ) {
        // Collecting to a set removes repeated method ids before the batch lookup.
        var methodIds = sessions.stream()
            .map(PaymentSession::getPaymentMethodId)
            .collect(toSet());
        // collectMap keys the loaded methods by id, so each session can find its method without
        // another query.
        return paymentMethodRepository.findAllById(methodIds)
            .collectMap(PaymentMethod::getId)
            .map(methodMap -> sessions.stream()
                .map(session -> {
                    var method = methodMap.get(session.getPaymentMethodId());
                    // Get available payment providers
                    var providerMap = getProviderMap();
                    var provider = providerMap.get(method.getProvider());
                    return PaymentSessionConsoleResponse.from(session, method, provider);
                })
            ).flatMapMany(Flux::fromStream);
    }

    private Map<PaymentProvider, PaymentMethodProvider> getProviderMap() {
        // Get available payment providers
        var providers = applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values();
        // The map is keyed by the provider each bean reports. toMap throws IllegalStateException
        // if two beans report the same provider.
        return providers.stream()
            .collect(toMap(PaymentMethodProvider::getProvider, Function.identity()));
    }

    /**
     * Works the same way as convertToConsoleResponse, except that every response also carries the
     * one order the sessions belong to.
     */
    private Flux<PaymentSessionUcResponse> convertToUcResponse(
        List<PaymentSession> sessions, Order order
    ) {
        var methodIds = sessions.stream()
            .map(PaymentSession::getPaymentMethodId)
            .collect(toSet());
        return paymentMethodRepository.findAllById(methodIds)
            .collectMap(PaymentMethod::getId)
            .map(methodMap -> sessions.stream()
                .map(session -> {
                    var method = methodMap.get(session.getPaymentMethodId());
                    // Get available payment providers
                    var providerMap = getProviderMap();
                    var provider = providerMap.get(method.getProvider());
                    return PaymentSessionUcResponse.from(order, session, method, provider);
                })
            ).flatMapMany(Flux::fromStream);
    }
}
