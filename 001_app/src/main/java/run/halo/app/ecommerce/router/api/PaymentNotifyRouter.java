package run.halo.app.ecommerce.router.api;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.core.fn.builders.parameter.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.extension.GroupVersion;

/**
 * Where payment gateways notify the shop of the result of a payment session; public, as the
 * gateways call it.
 */
@Component
@RequiredArgsConstructor
class PaymentNotifyRouter implements CustomEndpoint {

    private final PaymentService paymentService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .POST("/payments/{sessionCode}/notify",
                request -> paymentService.handleNotification(
                    request.pathVariable("sessionCode"), request.exchange()),
                builder -> builder.operationId("notifyPayment")
                    .tag("EcommercePayment")
                    .description("Receive a payment gateway's notification.")
                    .parameter(Builder.parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .required(true)
                        .implementation(String.class)))
            .build();
    }
}
