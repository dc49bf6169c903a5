/*
 * Declares checkout pricing and the lifecycle of a checkout context. It also provides static
 * helpers that keep that context in the web session as a JSON string under one fixed key.
 */
package run.halo.app.ecommerce.service;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Checkout service — handles price calculation and the checkout context lifecycle.
 */
public interface CheckoutService {

    /**
     * Session attribute name shared by the three static helpers below, so all of them read and
     * write the same slot.
     */
    String CHECKOUT_CONTEXT_SESSION_KEY = "CHECKOUT_CONTEXT";

    Mono<CalculateResult> calculate(CheckoutContext checkoutContext);

    Mono<CalculateResult> calculate(CheckoutCalculateContext calculateContext);

    /**
     * Create a checkout context from a checkout request.
     */
    Mono<CheckoutContext> createContext(@Nullable Long customerId,
        PrepareCheckoutRequest request);

    Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext checkoutContext);

    /**
     * Returns null when the attribute is missing, is not a String, or is blank. Otherwise the
     * stored JSON is parsed back into a CheckoutContext.
     */
    static @Nullable CheckoutContext getCheckoutContextFromSession(WebSession session) {
        return Optional.ofNullable(session.getAttribute(CHECKOUT_CONTEXT_SESSION_KEY))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .filter(StringUtils::hasText)
            .map(json -> JsonUtils.jsonToObject(json, CheckoutContext.class))
            .orElse(null);
    }

    /**
     * Stores the JSON form rather than the object, which is the only form the reader above
     * accepts. A later save replaces the earlier value under the same key.
     */
    static void saveCheckoutContextToSession(WebSession session,
        CheckoutContext checkoutContext) {
        var json = JsonUtils.objectToJson(checkoutContext);
        session.getAttributes().put(CHECKOUT_CONTEXT_SESSION_KEY, json);
    }

    static void removeCheckoutContextFromSession(WebSession session) {
        session.getAttributes().remove(CHECKOUT_CONTEXT_SESSION_KEY);
    }

    /**
     * Bundles what the second calculate overload needs: the context, already-loaded product
     * variants keyed by Long, and a customer id that may be null, as in createContext.
     */
    @Builder
    record CheckoutCalculateContext(
        CheckoutContext checkoutContext,
        Map<Long, ProductVariant> productVariantMap,
        @Nullable Long customerId
    ) {

    }
}
