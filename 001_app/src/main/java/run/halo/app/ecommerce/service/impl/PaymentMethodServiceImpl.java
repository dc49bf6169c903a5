package run.halo.app.ecommerce.service.impl;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;

/**
 * The shop's payment methods apply to every sales channel.
 */
@Service
@RequiredArgsConstructor
class PaymentMethodServiceImpl implements PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;

    private final OrderRepository orderRepository;

    private final List<PaymentMethodProvider> providers;

    @Override
    public Flux<PaymentMethodResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange) {
        return usable(exchange).map(usable -> PaymentMethodResponse.builder()
            .id(usable.getT1().getId())
            .provider(usable.getT1().getProvider())
            .displayName(usable.getT2().getDisplayName())
            .iconUrl(usable.getT2().getIconUrl())
            .supportedScenes(usable.getT2().getSupportedScenes())
            .build());
    }

    @Override
    public Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange) {
        return orderRepository.findByOrderCodeAndCustomerIdAndDeletedAtIsNull(orderCode,
                customerId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.paymentSession.orderNotFoundOrNotBelongToYou", null,
                "Order not found or does not belong to you")))
            .flatMapMany(order -> usable(exchange))
            .map(usable -> PaymentMethodPublicResponse.builder()
                .id(usable.getT1().getId())
                .provider(usable.getT1().getProvider())
                .displayName(usable.getT2().getDisplayName())
                .iconUrl(usable.getT2().getIconUrl())
                .build());
    }

    /**
     * The methods with their gateway, where the gateway can be used from the request.
     */
    private Flux<Tuple2<PaymentMethod, PaymentMethodProvider>> usable(
        ServerWebExchange exchange) {
        return paymentMethodRepository.findAll()
            .concatMap(method -> Flux.fromIterable(providers)
                .filter(provider -> Objects.equals(provider.getProvider(), method.getProvider()))
                .next()
                .filterWhen(provider -> provider.platformSupported(exchange))
                .map(provider -> Tuples.of(method, provider)));
    }
}
