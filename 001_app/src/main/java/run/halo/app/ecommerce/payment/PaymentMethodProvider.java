package run.halo.app.ecommerce.payment;

import java.util.List;
import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * A payment gateway: starts payments, answers its notifications and reconciles sessions. The
 * beans of this type are the gateways the shop can use, one per {@link PaymentProvider}.
 */
public interface PaymentMethodProvider {

    PaymentProvider getProvider();

    String getDisplayName();

    String getIconUrl();

    List<PaymentScene> getSupportedScenes();

    /**
     * Whether the gateway can be used from where the request comes from.
     */
    Mono<Boolean> platformSupported(ServerWebExchange exchange);

    /**
     * The form fields of the gateway's settings.
     */
    List<Map<String, Object>> getConfigFormSchema();

    Errors validateSettings(PaymentMethodConfig config);

    Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange);

    /**
     * Asks the gateway for the state of the session's payment and updates the session with it.
     */
    Mono<Void> reconcilePayment(PaymentQueryContext context);

    /**
     * Verifies the gateway's notification and updates the session with it.
     */
    Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange);

    Mono<Void> closePayment(PaymentSession session, PaymentMethod method);
}
