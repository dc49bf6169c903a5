/*
 * Sends customer emails for order, payment and fulfillment events, but only after the transaction
 * that published the event has committed. Each handler reloads the order, going through the
 * fulfillment for fulfillment events, and finds the recipient through resolveCustomerEmail. It
 * then builds a template context from buildOrderContext plus event-specific keys and passes the
 * recipient, a subject with the order code, a template key and the context to
 * EcommerceEmailSender. A missing record or a blank email leaves the chain empty, so nothing is
 * sent. Every handler logs any error as a warning and swallows it, so a failed email does not
 * surface as an error from the listener. The helpers turn amounts, addresses, tracking data and
 * the order link into strings for the templates.
 */
package run.halo.app.ecommerce.notification;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.event.FulfillmentCompletedEvent;
import run.halo.app.ecommerce.event.FulfillmentShippedEvent;
import run.halo.app.ecommerce.event.OrderCancelledEvent;
import run.halo.app.ecommerce.event.OrderCreatedEvent;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.event.PaymentCancelledEvent;
import run.halo.app.ecommerce.event.PaymentFailedEvent;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.FulfillmentLabelRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;

@Slf4j
@Component
@RequiredArgsConstructor
public class EcommerceEmailListener {

    private final EcommerceEmailSender emailSender;
    private final OrderRepository orderRepository;
    private final CustomerRepository customerRepository;
    private final OrderItemRepository orderItemRepository;
    private final FulfillmentRepository fulfillmentRepository;
    private final FulfillmentLabelRepository fulfillmentLabelRepository;
    /**
     * externalUrlSupplier provides the base for order links, and externalLinkProcessor rewrites
     * tracking URLs; only the context helpers use them.
     */
    private final ExternalUrlSupplier externalUrlSupplier;
    private final ExternalLinkProcessor externalLinkProcessor;

    // ------------------------------------------------------------------
    // Order events
    // ------------------------------------------------------------------

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onOrderCreated(OrderCreatedEvent event) {
        // Loads the order, then all of its items as one list, then the recipient. If the order or
        // a usable email is absent, the chain completes empty and no confirmation is sent.
        var orderId = event.getOrderId();
        return orderRepository.findById(orderId)
            .flatMap(order ->
                orderItemRepository.findAllByOrderId(orderId).collectList()
                    .flatMap(items -> resolveCustomerEmail(order.getCustomerId())
                        .flatMap(toEmail -> {
                            var context = buildOrderContext(order);
                            // Items become EmailOrderItem records, so the template receives
                            // preformatted price strings instead of raw BigDecimals.
                            context.put("items", items.stream()
                                .map(this::toEmailOrderItem)
                                .toList());
                            // The key is set only when an address exists, so the template for an
                            // order without one sees no shippingAddress entry.
                            if (order.getShippingAddress() != null) {
                                context.put("shippingAddress",
                                    formatShippingAddress(order.getShippingAddress()));
                            }
                            return emailSender.send(toEmail,
                                "订单 #" + order.getOrderCode() + " 已确认",
                                "order-confirmation", context);
                        })))
            .onErrorResume(e -> {
                // An error from any lookup or from the send is logged and swallowed; the returned
                // Mono then completes empty, so the failure does not propagate from the listener.
                log.warn("Failed to send order confirmation email for order [{}]: {}",
                    orderId, e.getMessage());
                return Mono.empty();
            });
    }

    /**
     * The payment success email uses a context that adds the paid amount and a fixed payment
     * method label to the base order keys.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onOrderPaid(OrderPaidEvent event) {
        var orderId = event.getOrderId();
        return orderRepository.findById(orderId)
            .flatMap(order -> resolveCustomerEmail(order.getCustomerId())
                .flatMap(toEmail -> {
                    var context = buildPaymentSuccessContext(order);
                    return emailSender.send(toEmail,
                        "订单 #" + order.getOrderCode() + " 支付成功",
                        "payment-success", context);
                }))
            .onErrorResume(e -> {
                log.warn("Failed to send payment success email for order [{}]: {}",
                    orderId, e.getMessage());
                return Mono.empty();
            });
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onPaymentFailed(PaymentFailedEvent event) {
        var orderId = event.getOrderId();
        return orderRepository.findById(orderId)
            .flatMap(order -> resolveCustomerEmail(order.getCustomerId())
                .flatMap(toEmail -> {
                    var context = buildOrderContext(order);
                    // The failure reason is a fixed string; nothing from the event except the
                    // order id reaches the template.
                    context.put("failureReason", "支付处理失败");
                    return emailSender.send(toEmail,
                        "订单 #" + order.getOrderCode() + " 支付失败",
                        "payment-failure", context);
                }))
            .onErrorResume(e -> {
                log.warn("Failed to send payment failure email for order [{}]: {}",
                    orderId, e.getMessage());
                return Mono.empty();
            });
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onPaymentCancelled(PaymentCancelledEvent event) {
        var orderId = event.getOrderId();
        return orderRepository.findById(orderId)
            .flatMap(order -> resolveCustomerEmail(order.getCustomerId())
                .flatMap(toEmail -> {
                    // Only the base context is sent here: the order code, the formatted total and
                    // the order link.
                    var context = buildOrderContext(order);
                    return emailSender.send(toEmail,
                        "订单 #" + order.getOrderCode() + " 支付已取消",
                        "payment-cancelled", context);
                }))
            .onErrorResume(e -> {
                log.warn("Failed to send payment cancelled email for order [{}]: {}",
                    orderId, e.getMessage());
                return Mono.empty();
            });
    }

    // ------------------------------------------------------------------
    // Fulfillment events
    // ------------------------------------------------------------------

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onFulfillmentCompleted(FulfillmentCompletedEvent event) {
        var fulfillmentId = event.getFulfillmentId();
        // The fulfillment is loaded only to reach its order id; a missing fulfillment or a missing
        // order ends the chain without sending.
        return fulfillmentRepository.findById(fulfillmentId)
            .flatMap(fulfillment ->
                orderRepository.findById(fulfillment.getOrderId())
                    .flatMap(order -> resolveCustomerEmail(order.getCustomerId())
                        .flatMap(toEmail -> {
                            var context = buildOrderContext(order);
                            return emailSender.send(toEmail,
                                "订单 #" + order.getOrderCode() + " 数字商品已交付",
                                "fulfillment-completed", context);
                        })))
            .onErrorResume(e -> {
                log.warn("Failed to send fulfillment completed email for fulfillment [{}]: {}",
                    fulfillmentId, e.getMessage());
                return Mono.empty();
            });
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onFulfillmentShipped(FulfillmentShippedEvent event) {
        var fulfillmentId = event.getFulfillmentId();
        return fulfillmentRepository.findById(fulfillmentId)
            .flatMap(fulfillment -> {
                // The order and the labels are fetched as two independent Monos and combined by
                // zip below.
                var orderMono = orderRepository.findById(fulfillment.getOrderId());
                var labelsMono = fulfillmentLabelRepository
                    .findAllByFulfillmentIdIn(List.of(fulfillmentId))
                    .collectList();
                // zip emits only when both sources emit. collectList always emits a list, possibly
                // empty, so a missing order alone is enough to end the chain here.
                return Mono.zip(orderMono, labelsMono)
                    .flatMap(tuple -> {
                        var order = tuple.getT1();
                        var labels = tuple.getT2();
                        return resolveCustomerEmail(order.getCustomerId())
                            .flatMap(toEmail -> {
                                var context = buildOrderContext(order);
                                // Tracking keys are added only when at least one label exists.
                                addTrackingInfo(context, labels);
                                return emailSender.send(toEmail,
                                    "订单 #" + order.getOrderCode() + " 已发货",
                                    "fulfillment-shipped", context);
                            });
                    });
            })
            .onErrorResume(e -> {
                log.warn("Failed to send fulfillment shipped email for fulfillment [{}]: {}",
                    fulfillmentId, e.getMessage());
                return Mono.empty();
            });
    }

    // ------------------------------------------------------------------
    // Order cancelled
    // ------------------------------------------------------------------

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    Mono<Void> onOrderCancelled(OrderCancelledEvent event) {
        var orderId = event.getOrderId();
        return orderRepository.findById(orderId)
            .flatMap(order -> resolveCustomerEmail(order.getCustomerId())
                .flatMap(toEmail -> {
                    // The same flow as the other order handlers, using only the base context.
                    var context = buildOrderContext(order);
                    return emailSender.send(toEmail,
                        "订单 #" + order.getOrderCode() + " 已取消",
                        "order-cancelled", context);
                }))
            .onErrorResume(e -> {
                log.warn("Failed to send order cancellation email for order [{}]: {}",
                    orderId, e.getMessage());
                return Mono.empty();
            });
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private Mono<String> resolveCustomerEmail(Long customerId) {
        // Resolves to the customer's email, or completes empty when the customer is missing or the
        // email is null or blank; every caller treats empty as "send nothing".
        return customerRepository.findById(customerId)
            .switchIfEmpty(Mono.<Customer>fromRunnable(() ->
                log.warn("Customer [{}] not found, skipping email send.", customerId)))
            .flatMap(customer -> {
                if (customer.getEmail() != null && !customer.getEmail().isBlank()) {
                    return Mono.just(customer.getEmail());
                }
                log.debug("Customer [{}] has no email, skipping email send.", customerId);
                return Mono.empty();
            });
    }

    /**
     * Builds the keys shared by all templates in a mutable HashMap, so each handler can add its
     * own entries afterwards.
     */
    private Map<String, Object> buildOrderContext(Order order) {
        var context = new HashMap<String, Object>();
        context.put("orderCode", order.getOrderCode());
        context.put("totalAmount", formatAmount(order.getTotalAmount()));
        context.put("orderUrl", buildOrderUrl(order.getOrderCode()));
        return context;
    }

    private Map<String, Object> buildPaymentSuccessContext(Order order) {
        var context = buildOrderContext(order);
        // The paid amount falls back to the payable amount, then to the total. For example, a null
        // paid amount and a payable amount of 99.5 give "99.50". If all three are null,
        // formatAmount yields "0.00".
        var paidAmount = Optional.ofNullable(order.getPaidAmount())
            .or(() -> Optional.ofNullable(order.getPayableAmount()))
            .orElse(order.getTotalAmount());
        context.put("paidAmount", formatAmount(paidAmount));
        context.put("paymentMethod", "在线支付");
        return context;
    }

    private String buildOrderUrl(String orderCode) {
        // The order code is percent-encoded as a single path segment, so a slash inside it becomes
        // %2F instead of adding a path level.
        var encodedOrderCode = UriUtils.encodePathSegment(orderCode, StandardCharsets.UTF_8);
        var path = "/uc/shop/orders/" + encodedOrderCode;
        // With no external URL, or a blank one, the link stays the relative path. Otherwise the
        // base is prefixed after one trailing slash is removed, so only one slash separates it
        // from the path.
        return Optional.ofNullable(externalUrlSupplier.getRaw())
            .map(URL::toString)
            .filter(url -> !url.isBlank())
            .map(url -> stripTrailingSlash(url) + path)
            .orElse(path);
    }

    private String stripTrailingSlash(String url) {
        // Removes at most one trailing slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private EmailOrderItem toEmailOrderItem(OrderItem item) {
        // A null unit price or subtotal is rendered as "0.00" by formatAmount; the title and
        // quantity pass through unchanged.
        return new EmailOrderItem(
            item.getItemTitle(),
            item.getQuantity(),
            formatAmount(item.getUnitPrice()),
            formatAmount(item.getSubtotal()));
    }

    private void addTrackingInfo(Map<String, Object> context, List<FulfillmentLabel> labels) {
        // Only the first label is used, even when a fulfillment has several. With null or empty
        // labels, no tracking keys are set at all.
        if (labels != null && !labels.isEmpty()) {
            var first = labels.get(0);
            context.put("carrier",
                first.getCarrier() != null ? first.getCarrier() : "");
            // A null carrier or tracking number becomes an empty string, so each key that is set
            // always holds a string.
            context.put("trackingNumber",
                first.getTrackingNumber() != null ? first.getTrackingNumber() : "");
            // A present tracking URL goes through ExternalLinkProcessor.processLink before it
            // reaches the email.
            context.put("trackingUrl",
                first.getTrackingUrl() != null
                    ? externalLinkProcessor.processLink(first.getTrackingUrl())
                    : "");
        }
    }

    private String formatShippingAddress(Order.OrderShippingAddress addr) {
        // Address parts are concatenated in province, city, district, street order with no
        // separators, and null parts are skipped.
        var sb = new StringBuilder();
        if (addr.getProvince() != null) {
            sb.append(addr.getProvince());
        }
        if (addr.getCity() != null) {
            sb.append(addr.getCity());
        }
        if (addr.getDistrict() != null) {
            sb.append(addr.getDistrict());
        }
        if (addr.getStreetAddress() != null) {
            sb.append(addr.getStreetAddress());
        }
        // A contact suffix is added when any name or phone field is non-null. For example, street
        // "S", last name "L", first name "F" and phone "123" give "S (LF, 123)", while a phone
        // alone gives "S (123)".
        if (addr.getFirstName() != null || addr.getLastName() != null
            || addr.getContactPhone() != null) {
            sb.append(" (");
            // The last name comes before the first name, and they are joined with no space between
            // them.
            var name = String.join("",
                addr.getLastName() != null ? addr.getLastName() : "",
                addr.getFirstName() != null ? addr.getFirstName() : "");
            if (!name.isBlank()) {
                sb.append(name);
            }
            if (addr.getContactPhone() != null) {
                // The comma separator appears only when a name was written before the phone.
                if (!name.isBlank()) {
                    sb.append(", ");
                }
                sb.append(addr.getContactPhone());
            }
            sb.append(")");
        }
        return sb.toString();
    }

    private String formatAmount(BigDecimal amount) {
        if (amount == null) {
            // A null amount renders as "0.00" instead of failing.
            return "0.00";
        }
        // Rounds half-up to two decimals, so 12.345 gives "12.35" and 5 gives "5.00". A scale of 2
        // keeps toString in plain notation.
        return amount.setScale(2, RoundingMode.HALF_UP).toString();
    }

    // Simplified order item for email template rendering
    record EmailOrderItem(
        String itemTitle,
        Integer quantity,
        String unitPrice,
        String subtotal) {
    }
}
