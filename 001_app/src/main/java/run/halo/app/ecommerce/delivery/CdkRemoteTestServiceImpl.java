package run.halo.app.ecommerce.delivery;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;

@Component
@RequiredArgsConstructor
class CdkRemoteTestServiceImpl implements CdkRemoteTestService {

    private static final int MOCK_QUANTITY = 1;

    private final RemoteCdkClient remoteCdkClient;

    @Override
    public Mono<CdkRemoteTestResponse> test(CdkDeliveryConfig config) {
        validateConfig(config);

        var requestBody = buildMockRequestBody();
        var remoteServerConfig = config.getRemoteServerConfig();

        return remoteCdkClient.invoke(remoteServerConfig, requestBody)
            .map(result -> buildResponse(remoteServerConfig, requestBody, result))
            .onErrorResume(ex -> Mono.just(
                buildFailureResponse(remoteServerConfig, requestBody, ex)
            ));
    }

    private void validateConfig(CdkDeliveryConfig config) {
        if (config == null) {
            throw new ServerWebInputException("CDK delivery config is required");
        }
        if (config.getGenerator() == null) {
            throw new ServerWebInputException("CDK generator is required");
        }
        if (!CdkDeliveryConfig.CdkGenerator.REMOTE.equals(config.getGenerator())) {
            throw new ServerWebInputException("CDK generator must be REMOTE for remote testing");
        }
        if (config.getRemoteServerConfig() == null) {
            throw new ServerWebInputException("Remote server config is required");
        }
        if (!StringUtils.hasText(config.getRemoteServerConfig().url())) {
            throw new ServerWebInputException("Remote server URL is required");
        }
    }

    private RemoteCdkBody buildMockRequestBody() {
        var snapshot = OrderItem.ProductVariantSnapshot.builder()
            .productVariantId(1L)
            .shippingRequired(false)
            .build();

        var orderItem = OrderItemBody.builder()
            .id(1L)
            .orderId(1L)
            .productId(1L)
            .quantity(MOCK_QUANTITY)
            .itemTitle("Mock CDK Remote Delivery")
            .itemImageUrl("https://example.com/mock-cdk.png")
            .productVariantSnapshot(snapshot)
            .build();

        var customer = CustomerBody.builder()
            .id(1L)
            .userId("mock-user")
            .firstName("Mock")
            .lastName("Customer")
            .email("mock-customer@example.com")
            .phone("13800000000")
            .type(Customer.CustomerType.USER)
            .status(Customer.CustomerStatus.ACTIVE)
            .build();

        var order = OrderBody.builder()
            .id(1L)
            .orderCode("MOCK-ORDER-001")
            .totalAmount(new BigDecimal("99.00"))
            .status(Order.OrderStatus.OPEN)
            .paymentStatus(Order.OrderPaymentStatus.PAID)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
            .refundStatus(Order.RefundStatus.NONE)
            .customerNotes("Mock order for remote CDK testing")
            .createdAt(Instant.now())
            .build();

        return RemoteCdkBody.builder()
            .orderItem(orderItem)
            .order(order)
            .customer(customer)
            .dryRun(true)
            .build();
    }

    private CdkRemoteTestResponse buildResponse(
        CdkDeliveryConfig.RemoteServerConfig remoteServerConfig,
        RemoteCdkBody requestBody,
        RemoteCdkInvocationResult result
    ) {
        var validationErrors = new ArrayList<String>();
        var responseItems = result.responses();
        var totalCapacity = 0;

        if (!result.isSuccessful()) {
            validationErrors.add("Remote endpoint returned non-2xx status: " + result.statusCode());
        }

        if (result.parseError() != null) {
            validationErrors.add(result.parseError());
        }

        if (responseItems != null) {
            if (responseItems.isEmpty()) {
                validationErrors.add("Remote response must contain at least one CDK item");
            }

            var codes = new HashSet<String>();
            for (var item : responseItems) {
                if (!StringUtils.hasText(item.code())) {
                    validationErrors.add("Remote response contains an empty code");
                } else if (!codes.add(item.code())) {
                    validationErrors.add("Remote response contains duplicated code: " + item.code());
                }
                totalCapacity += item.capacity() != null ? item.capacity().intValue() : 1;
            }

            if (totalCapacity < MOCK_QUANTITY) {
                validationErrors.add("Remote response capacity is insufficient for requested quantity: " + MOCK_QUANTITY);
            }
        }

        return CdkRemoteTestResponse.builder()
            .url(remoteServerConfig.url())
            .tokenConfigured(StringUtils.hasText(remoteServerConfig.token()))
            .requestBody(requestBody)
            .statusCode(result.statusCode())
            .rawResponseBody(result.responseBody())
            .responseItems(responseItems)
            .totalCapacity(totalCapacity)
            .matchesExpectation(validationErrors.isEmpty())
            .validationErrors(List.copyOf(validationErrors))
            .build();
    }

    private CdkRemoteTestResponse buildFailureResponse(
        CdkDeliveryConfig.RemoteServerConfig remoteServerConfig,
        RemoteCdkBody requestBody,
        Throwable throwable
    ) {
        return CdkRemoteTestResponse.builder()
            .url(remoteServerConfig.url())
            .tokenConfigured(StringUtils.hasText(remoteServerConfig.token()))
            .requestBody(requestBody)
            .statusCode(null)
            .rawResponseBody(null)
            .responseItems(null)
            .totalCapacity(0)
            .matchesExpectation(false)
            .validationErrors(List.of(
                "Remote request failed before receiving a response: " + throwable.getMessage()
            ))
            .build();
    }
}
