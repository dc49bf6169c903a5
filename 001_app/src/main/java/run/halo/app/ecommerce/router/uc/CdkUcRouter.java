/*
 * Lists the CDK codes bought through one order item, and serves them only to the signed-in
 * customer who owns the order. The handler first turns the current username into a customer id and
 * then loads the order item. It next checks that the item's parent order belongs to that customer
 * and is not soft-deleted. Only then does it read the CDK records and map each one to a response
 * with its code, secret, status, sale time, expiry time and remark. A missing order item gives 404
 * and an order held by another customer gives 403.
 */
package run.halo.app.ecommerce.router.uc;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CdkUcResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.CdkService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class CdkUcRouter implements CustomEndpoint {

    private static final String TAG = "EcommerceCdkUc";

    private final CdkService cdkService;
    private final CustomerService customerService;
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;

    @Override
    public GroupVersion groupVersion() {
        // The checkout and coupon routers in this document use this same group and version string.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/order-items/{orderItemId}/cdks", this::getCdksByOrderItem,
                builder -> builder.operationId("getMyCdksByOrderItem")
                    .tag(TAG)
                    .description("Get CDKs for my order item")
                    .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                        .in(ParameterIn.PATH).name("orderItemId").required(true)
                        .implementation(Long.class))
                    .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                        .implementationArray(CdkUcResponse.class)))
            .build();
    }

    private Mono<ServerResponse> getCdksByOrderItem(ServerRequest request) {
        // A non-numeric path value makes Long.parseLong throw NumberFormatException before the
        // reactive chain is returned.
        var orderItemId = Long.parseLong(request.pathVariable("orderItemId"));
        // The order lookup is joined through then(), so the order row itself is discarded: it only
        // has to exist for this customer and id, or the 403 error replaces the CDK query, which is
        // subscribed only after the order lookup completes.
        return currentCustomerId()
            .flatMap(customerId -> orderItemRepository.findById(orderItemId)
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "Order item not found")))
                .flatMap(orderItem -> orderRepository
                    .findByIdAndCustomerIdAndDeletedAtIsNull(orderItem.getOrderId(), customerId)
                    .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.FORBIDDEN, "Access denied")))
                    .then(cdkService.findByOrderItemId(orderItemId)
                        .map(r -> CdkUcResponse.builder()
                            .code(r.getCode())
                            .secret(r.getSecret())
                            .status(r.getStatus())
                            .soldAt(r.getSoldAt())
                            .expireAt(r.getExpireAt())
                            .remark(r.getRemark())
                            .build())
                        .collectList())))
            .flatMap(cdks -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(cdks));
    }

    /**
     * Maps the username to a customer through ensureCustomerByUserId; if no username is emitted,
     * this Mono is empty and so is the handler's result.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
