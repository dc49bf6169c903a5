package run.halo.app.ecommerce.service.impl;

import java.net.URISyntaxException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.ErrorResponse;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.payment.PaymentCallbackContext;
import run.halo.app.ecommerce.payment.PaymentInitiateContext;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.payment.PaymentResponseType;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.exception.NotFoundException;

/**
 * A payment session lasts 30 minutes, and no longer than its order. The gateway notifies
 * {@value #NOTIFY_PATH}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class PaymentServiceImpl implements PaymentService {

    static final String NOTIFY_PATH =
        "/apis/api.ecommerce.halo.run/v1alpha1/payments/{sessionCode}/notify";

    private static final Duration SESSION_TTL = Duration.ofMinutes(30);

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final PaymentSessionRepository paymentSessionRepository;

    private final PaymentSessionService paymentSessionService;

    private final OrderTimelineService orderTimelineService;

    private final List<PaymentMethodProvider> providers;

    private final ExternalUrlSupplier externalUrlSupplier;

    private final Clock clock = Clock.systemUTC();

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        return orderRepository.findByOrderCodeAndCustomerIdAndDeletedAtIsNull(orderCode,
                customerId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.paymentSession.orderNotFoundOrNotBelongToYou", null,
                "Order not found or does not belong to you")))
            .filter(order -> Order.OrderStatus.OPEN.equals(order.getStatus())
                && Order.OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())
                && (order.getExpireAt() == null || order.getExpireAt().isAfter(clock.instant())))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.payment.orderNotPayable", null,
                "Only open, unpaid orders can be paid.")))
            .flatMap(order -> paymentMethodRepository.findById(request.paymentMethodId())
                .flatMap(method -> Mono.justOrEmpty(provider(method))
                    .filterWhen(provider -> provider.platformSupported(exchange))
                    .flatMap(provider -> start(order, method, provider, request, exchange)))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.payment.methodNotAvailable", null,
                    "The payment method is not available."))));
    }

    private Mono<PaymentInitiateResponse> start(Order order, PaymentMethod method,
        PaymentMethodProvider provider, PaymentInitiateRequest request,
        ServerWebExchange exchange) {
        var now = clock.instant();
        var expireAt = now.plus(SESSION_TTL);
        if (order.getExpireAt() != null && order.getExpireAt().isBefore(expireAt)) {
            expireAt = order.getExpireAt();
        }
        var session = PaymentSession.builder()
            .sessionCode(UUID.randomUUID().toString().replace("-", ""))
            .orderId(order.getId())
            .paymentMethodId(method.getId())
            .amount(order.getPayableAmount())
            .status(PaymentSessionStatus.PENDING)
            .expireAt(expireAt)
            .updatedAt(now)
            .build();
        return paymentSessionRepository.save(session)
            .flatMap(saved -> provider.initiatePayment(new PaymentInitiateContext(method, order,
                    saved.getAmount(), "Order " + order.getOrderCode(),
                    notifyUrl(exchange, saved.getSessionCode()),
                    Optional.ofNullable(request.responseType())
                        .orElse(PaymentResponseType.QRCODE_URL)), exchange)
                .onErrorResume(e -> failed(order, saved, e))
                .map(payload -> PaymentInitiateResponse.builder()
                    .sessionCode(saved.getSessionCode())
                    .amount(saved.getAmount())
                    .expireAt(saved.getExpireAt())
                    .payment(payload)
                    .build()));
    }

    /**
     * The session failed to start: it is marked failed, and a gateway error answers 502.
     */
    private <T> Mono<T> failed(Order order, PaymentSession session, Throwable error) {
        log.warn("Failed to start payment session {} of order {}: {}",
            session.getSessionCode(), order.getOrderCode(), error.getMessage());
        var answer = error instanceof ErrorResponse ? error
            : new ResponseStatusException(HttpStatus.BAD_GATEWAY,
                "The payment could not be started at the gateway; the order is still unpaid.",
                error);
        return paymentSessionService.updateSessionStatus(session.getSessionCode(),
                PaymentSessionStatus.FAILED)
            .then(orderTimelineService.recordEvent(order.getId(),
                OrderTimelineActions.PAYMENT_FAILED, "PAYMENT", null, null,
                "Payment could not be started at the gateway",
                Map.of("sessionCode", session.getSessionCode()), null))
            .then(Mono.error(answer));
    }

    private String notifyUrl(ServerWebExchange exchange, String sessionCode) {
        try {
            return UriComponentsBuilder.fromUri(
                    externalUrlSupplier.getURL(exchange.getRequest()).toURI())
                .replacePath(NOTIFY_PATH)
                .buildAndExpand(sessionCode)
                .toUriString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Mono<ServerResponse> handleNotification(String sessionCode,
        ServerWebExchange exchange) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.paymentSession.notFound", new Object[] {sessionCode},
                "Payment session not found: " + sessionCode)))
            .flatMap(session -> Mono.zip(orderRepository.findById(session.getOrderId()),
                    paymentMethodRepository.findById(session.getPaymentMethodId()))
                .flatMap(tuple -> {
                    var order = tuple.getT1();
                    var method = tuple.getT2();
                    var provider = provider(method).orElseThrow(() -> new BadRequestException(
                        "problemDetail.ecommerce.payment.methodNotAvailable", null,
                        "The payment method is not available."));
                    var before = session.getStatus();
                    return provider.handleCallback(
                            new PaymentCallbackContext(order, method, session), exchange)
                        .delayUntil(response -> record(order, session, before));
                }));
    }

    /**
     * Saves what the gateway told about the session, and acts on a change of its state.
     */
    private Mono<Void> record(Order order, PaymentSession session, PaymentSessionStatus before) {
        var after = session.getStatus();
        var cancelled = before != PaymentSessionStatus.CANCELLED
            && after == PaymentSessionStatus.CANCELLED;
        if (cancelled) {
            // cancelPaymentSession sets the state, and tells of it
            session.setStatus(before);
        }
        session.setUpdatedAt(clock.instant());
        var saved = paymentSessionRepository.save(session);
        if (before != PaymentSessionStatus.SUCCESS && after == PaymentSessionStatus.SUCCESS) {
            return saved.then(paymentSessionService.handlePaymentSuccess(
                    session.getGatewayTradeNo()))
                .then(orderTimelineService.recordEvent(order.getId(),
                    OrderTimelineActions.PAYMENT_PAID, "PAYMENT",
                    order.getPaymentStatus().name(), Order.OrderPaymentStatus.PAID.name(),
                    "Paid through the payment gateway",
                    Map.of("sessionCode", session.getSessionCode(),
                        "gatewayTradeNo", session.getGatewayTradeNo()), null));
        }
        if (cancelled) {
            return saved.then(paymentSessionService.cancelPaymentSession(
                session.getSessionCode())).then();
        }
        return saved.then();
    }

    private Optional<PaymentMethodProvider> provider(PaymentMethod method) {
        return providers.stream()
            .filter(provider -> Objects.equals(provider.getProvider(), method.getProvider()))
            .findFirst();
    }
}
