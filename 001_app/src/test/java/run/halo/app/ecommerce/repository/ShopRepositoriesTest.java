package run.halo.app.ecommerce.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.r2dbc.test.autoconfigure.DataR2dbcTest;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValues;

/**
 * The repositories on PostgreSQL: JSON columns written and read back, and the given SQL.
 */
@DataR2dbcTest
class ShopRepositoriesTest {

    @Autowired
    ProductRepository products;

    @Autowired
    ProductVariantRepository variants;

    @Autowired
    ProductDescriptionRepository descriptions;

    @Autowired
    CustomerRepository customers;

    @Autowired
    OrderRepository orders;

    @Autowired
    OrderItemRepository orderItems;

    private Product product() {
        var colour = new Product.SpecDefinition("Colour",
            List.of(new Product.SpecDefinitionValue("Red"), new Product.SpecDefinitionValue("Blue")));
        return products.save(Product.builder().title("Shirt")
            .productType(Product.ProductType.PHYSICAL).status(Product.ProductStatus.PUBLISHED)
            .specDefinition(SpecDefinitions.create(List.of(colour))).build()).block();
    }

    private ProductVariant variant(Long productId, String colour, boolean tracked, int stock) {
        return variants.save(ProductVariant.builder().productId(productId)
            .specValues(SpecValues.create(List.of(new ProductVariant.SpecValue("Colour", colour))))
            .price(new BigDecimal("9.90")).pricingType(ProductVariant.PricingType.FIXED)
            .trackInventory(tracked).stock(stock)
            .status(ProductVariant.ProductVariantStatus.PUBLISHED).build()).block();
    }

    private Order order(Order.OrderPaymentStatus paymentStatus) {
        var customer = customers.save(Customer.builder().userId("u-" + UUID.randomUUID())
            .status(Customer.CustomerStatus.ACTIVE).type(Customer.CustomerType.USER).build()).block();
        return orders.save(Order.builder().orderCode(UUID.randomUUID().toString())
            .customerId(customer.getId()).payableAmount(new BigDecimal("19.80"))
            .status(Order.OrderStatus.OPEN).paymentStatus(paymentStatus)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
            .refundStatus(Order.RefundStatus.NONE)
            .shippingAddress(Order.OrderShippingAddress.builder().firstName("Ming").lastName("Li")
                .city("Shenzhen").streetAddress("1 Road").contactPhone("13800000000").build())
            .build()).block();
    }

    @Test
    void productWithVariantsAndDescriptionReadsBackWithItsJsonColumns() {
        var product = product();
        variant(product.getId(), "Red", false, 0);
        variant(product.getId(), "Blue", false, 0);
        descriptions.save(ProductDescription.builder().productId(product.getId())
            .content("<p>Soft</p>").build()).block();

        var read = products.findOneByIdAndStatus(product.getId(), Product.ProductStatus.PUBLISHED)
            .block();
        assertThat(read.getCreatedAt()).isNotNull();
        assertThat(read.getSpecDefinition().getData()).singleElement().satisfies(spec -> {
            assertThat(spec.getName()).isEqualTo("Colour");
            assertThat(spec.getValues()).extracting(Product.SpecDefinitionValue::getValue)
                .containsExactly("Red", "Blue");
        });
        assertThat(variants.findByProductId(product.getId()).collectList().block())
            .extracting(v -> v.getSpecValues().getData().getFirst().getValue())
            .containsExactlyInAnyOrder("Red", "Blue");
        assertThat(descriptions.findByProductId(product.getId()).block().getContent())
            .isEqualTo("<p>Soft</p>");
    }

    @Test
    void orderReadsBackWithShippingAddressAndItemSnapshot() {
        var product = product();
        var red = variant(product.getId(), "Red", false, 0);
        var order = order(Order.OrderPaymentStatus.PENDING);
        orderItems.save(OrderItem.builder().orderId(order.getId()).productId(product.getId())
            .productVariantId(red.getId()).quantity(2).itemTitle("Shirt")
            .productVariantSnapshot(OrderItem.ProductVariantSnapshot.builder()
                .productVariantId(red.getId()).skuCode("SKU-RED")
                .specValues(red.getSpecValues().getData()).build())
            .build()).block();

        var read = orders.findByOrderCode(order.getOrderCode()).block();
        assertThat(read.getShippingAddress()).isEqualTo(order.getShippingAddress());
        assertThat(read.getCreatedAt()).isNotNull();
        var item = orderItems.findAllByOrderId(order.getId()).single().block();
        assertThat(item.getProductVariantSnapshot().getSkuCode()).isEqualTo("SKU-RED");
        assertThat(item.getProductVariantSnapshot().getSpecValues())
            .containsExactly(new ProductVariant.SpecValue("Colour", "Red"));
    }

    @Test
    void stockIsDeductedOnlyWhenTrackedAndEnoughAndRestored() {
        var product = product();
        var tracked = variant(product.getId(), "Red", true, 3);
        var untracked = variant(product.getId(), "Blue", false, 0);

        assertThat(variants.deductStock(tracked.getId(), 2).block()).isEqualTo(1);
        assertThat(variants.deductStock(tracked.getId(), 2).block()).isZero();
        assertThat(variants.deductStock(untracked.getId(), 1).block()).isZero();
        assertThat(variants.restoreStock(tracked.getId(), 4).block()).isEqualTo(1);
        assertThat(variants.findById(tracked.getId()).block().getStock()).isEqualTo(5);
    }

    @Test
    void orderIsMarkedPaidOnceAndOnlyFromPending() {
        var pending = order(Order.OrderPaymentStatus.PENDING);
        var authorizing = order(Order.OrderPaymentStatus.AUTHORIZING);
        var paidAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);

        assertThat(orders.tryToMarkOrderAsPaid(pending.getId(), paidAt).block()).isEqualTo(1);
        assertThat(orders.tryToMarkOrderAsPaid(pending.getId(), paidAt).block()).isZero();
        assertThat(orders.tryToMarkOrderAsPaid(authorizing.getId(), paidAt).block()).isZero();
        var paid = orders.findById(pending.getId()).block();
        assertThat(paid.getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.PAID);
        assertThat(paid.getPaidAt()).isEqualTo(paidAt);
        assertThat(paid.getPaidAmount()).isEqualByComparingTo("19.80");
    }

    @Test
    void statusesChangeOnlyFromTheExpectedOne() {
        var order = order(Order.OrderPaymentStatus.PENDING);

        assertThat(orders.updatePaymentStatus(order.getId(), Order.OrderPaymentStatus.AUTHORIZING,
            Order.OrderPaymentStatus.PAID).block()).isZero();
        assertThat(orders.updatePaymentStatus(order.getId(), Order.OrderPaymentStatus.AUTHORIZING,
            Order.OrderPaymentStatus.PENDING).block()).isEqualTo(1);
        assertThat(orders.updateFulfillmentStatus(order.getId(),
            Order.OrderFulfillmentStatus.PENDING, Order.OrderFulfillmentStatus.PENDING).block())
            .isEqualTo(1);
        assertThat(orders.findById(order.getId()).block().getPaymentStatus())
            .isEqualTo(Order.OrderPaymentStatus.AUTHORIZING);
    }
}
