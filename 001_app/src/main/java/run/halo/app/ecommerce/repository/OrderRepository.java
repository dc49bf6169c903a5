package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.relational.core.sql.LockMode;
import org.springframework.data.relational.repository.Lock;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;

@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {

    /**
     * Find order by ID with a pessimistic write lock (SELECT ... FOR UPDATE).
     * The lock is held until the enclosing transaction commits or rolls back.
     */
    @Query("SELECT * FROM orders WHERE id = :orderId FOR UPDATE")
    @Lock(LockMode.PESSIMISTIC_WRITE)
    Mono<Order> findByIdForUpdate(Long orderId);

    /**
     * Find order by ID and customer ID.
     */
    Mono<Order> findByIdAndCustomerId(Long orderId, Long customerId);

    /**
     * Find order by ID and customer ID, also checking not deleted.
     */
    Mono<Order> findByIdAndCustomerIdAndDeletedAtIsNull(Long orderId, Long customerId);

    /**
     * Find order by order code.
     */
    Mono<Order> findByOrderCode(String orderCode);

    /**
     * Find order by order code and customer ID.
     */
    Mono<Order> findByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Find active order by order code and customer ID (not deleted).
     */
    Mono<Order> findByOrderCodeAndCustomerIdAndDeletedAtIsNull(String orderCode, Long customerId);

    /**
     * Check if an order exists with the given order code and customer ID.
     */
    Mono<Boolean> existsByOrderCodeAndCustomerId(String orderCode, Long customerId);

    // ============================================================
    // Concurrency-safe conditional updates
    // ============================================================

    /**
     * Conditionally update the payment status of an open order.
     * The update is only applied when the current payment status matches {@code previousStatus},
     * preventing TOCTOU races.
     *
     * @return number of affected rows (1 = success, 0 = status already changed by another thread)
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = :status "
        + "WHERE id = :orderId AND payment_status = :previousStatus "
        + "AND status = 'OPEN'")
    Mono<Integer> updatePaymentStatus(Long orderId, Order.OrderPaymentStatus status,
        Order.OrderPaymentStatus previousStatus);

    /**
     * Conditionally mark the open order as PAID and set {@code paid_at}.
     * Only succeeds when the current payment status is {@code PENDING}.
     *
     * @return number of affected rows (1 = marked as paid, 0 = already paid or not in PENDING state)
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = 'PAID', paid_at = :paidAt, paid_amount = payable_amount "
        + "WHERE id = :orderId AND payment_status = 'PENDING' AND status = 'OPEN'")
    Mono<Integer> tryToMarkOrderAsPaid(Long orderId, Instant paidAt);

    /**
     * Conditionally update the fulfillment status of an order.
     * Only applies when the current fulfillment status matches {@code previousStatus}.
     *
     * @return number of affected rows
     */
    @Modifying
    @Query("UPDATE orders SET fulfillment_status = :status "
        + "WHERE id = :orderId AND fulfillment_status = :previousStatus")
    Mono<Integer> updateFulfillmentStatus(Long orderId, Order.OrderFulfillmentStatus status,
        Order.OrderFulfillmentStatus previousStatus);
}
