package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.DailyStatisticsResponse;
import run.halo.app.ecommerce.service.OrderStatisticsService;

/**
 * Implementation of order statistics service.
 */
@Service
@RequiredArgsConstructor
class OrderStatisticsServiceImpl implements OrderStatisticsService {

    private final DatabaseClient databaseClient;

    /**
     * Clock whose zone is used to convert dates to instants. Defaults to system default zone.
     */
    private Clock clock = Clock.systemDefaultZone();

    @Override
    public Flux<DailyStatisticsResponse> getDailyStatistics(LocalDate startDate, LocalDate endDate) {
        ZoneId zoneId = clock.getZone();
        Instant startInstant = startDate.atStartOfDay(zoneId).toInstant();
        // endDate is inclusive, so we add 1 day to include all of that date's data
        Instant endInstant = endDate.plusDays(1).atStartOfDay(zoneId).toInstant();

        // Execute both queries and merge results
        return Mono.zip(
            // Query 1: Orders aggregated by date
            getDailyOrderStats(startInstant, endInstant),
            // Query 2: Customers aggregated by date
            getDailyCustomerStats(startInstant, endInstant)
        ).flatMapMany(tuple -> {
            Map<LocalDate, DailyOrderStat> orderStats = tuple.getT1();
            Map<LocalDate, Long> customerStats = tuple.getT2();
            return mergeDailyStats(startDate, endDate, orderStats, customerStats);
        });
    }

    /**
     * Gets daily order statistics (orders, sales, products sold).
     *
     * <p>Only counts orders with status IN ('OPEN', 'ARCHIVED')
     * that have been paid (payment_status = 'PAID').
     *
     * @param startInstant inclusive start instant
     * @param endInstant exclusive end instant
     * @return map of date to order statistics
     */
    private Mono<Map<LocalDate, DailyOrderStat>> getDailyOrderStats(
        Instant startInstant, Instant endInstant
    ) {
        // Note: We use a subquery to aggregate order_items first to avoid
        // the cartesian product issue with multiple LEFT JOINs
        String sql = """
            SELECT
                DATE(o.created_at) as stat_date,
                COUNT(DISTINCT o.id) as order_count,
                COALESCE(SUM(o.total_amount), 0) as total_sales,
                COALESCE(SUM(oi.quantity), 0) as products_sold
            FROM orders o
            LEFT JOIN (
                SELECT order_id, SUM(quantity) AS quantity
                FROM order_items
                GROUP BY order_id
            ) oi ON o.id = oi.order_id
            WHERE o.created_at >= :startInstant
              AND o.created_at < :endInstant
              AND o.status IN ('OPEN', 'ARCHIVED')
              AND o.payment_status = 'PAID'
            GROUP BY DATE(o.created_at)
            ORDER BY stat_date
            """;

        return databaseClient
            .sql(sql)
            .bind("startInstant", startInstant)
            .bind("endInstant", endInstant)
            .map((row, metadata) -> {
                LocalDate date = row.get("stat_date", LocalDate.class);
                Long orderCount = row.get("order_count", Long.class);
                BigDecimal totalSales = row.get("total_sales", BigDecimal.class);
                Object productsSold = row.get("products_sold");
                return new DailyOrderStat(
                    date,
                    orderCount != null ? orderCount : 0L,
                    totalSales != null ? totalSales : BigDecimal.ZERO,
                    productsSold instanceof Number n ? n.longValue() : 0L
                );
            })
            .all()
            .collectMap(DailyOrderStat::date, stat -> stat);
    }

    /**
     * Gets daily customer statistics (new customers per day).
     *
     * @param startInstant inclusive start instant
     * @param endInstant exclusive end instant
     * @return map of date to customer count
     */
    private Mono<Map<LocalDate, Long>> getDailyCustomerStats(
        Instant startInstant, Instant endInstant
    ) {
        String sql = """
            SELECT
                DATE(created_at) as stat_date,
                COUNT(*) as customer_count
            FROM customers
            WHERE created_at >= :startInstant
              AND created_at < :endInstant
            GROUP BY DATE(created_at)
            ORDER BY stat_date
            """;

        return databaseClient
            .sql(sql)
            .bind("startInstant", startInstant)
            .bind("endInstant", endInstant)
            .map((row, metadata) -> {
                LocalDate date = row.get("stat_date", LocalDate.class);
                Long customerCount = row.get("customer_count", Long.class);
                return Map.entry(date, customerCount != null ? customerCount : 0L);
            })
            .all()
            .collectMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    /**
     * Merges order and customer statistics for all dates in the requested range,
     * filling in zeros for dates with no data.
     */
    private Flux<DailyStatisticsResponse> mergeDailyStats(
        LocalDate startDate, LocalDate endDate,
        Map<LocalDate, DailyOrderStat> orderStats,
        Map<LocalDate, Long> customerStats
    ) {
        // Build a map of all dates in the range to ensure complete data
        var mergedStats = new LinkedHashMap<LocalDate, DailyStatisticsResponse>();

        for (LocalDate currentDate = startDate; !currentDate.isAfter(endDate); currentDate = currentDate.plusDays(1)) {
            DailyOrderStat orderStat = orderStats.get(currentDate);
            Long customerCount = customerStats.getOrDefault(currentDate, 0L);

            DailyStatisticsResponse dailyStat = DailyStatisticsResponse
                .builder()
                .date(currentDate)
                .orders(orderStat != null ? orderStat.orderCount() : 0L)
                .sales(orderStat != null ? orderStat.totalSales() : BigDecimal.ZERO)
                .productsSold(orderStat != null ? orderStat.productsSold() : 0L)
                .customers(customerCount)
                .build();

            mergedStats.put(currentDate, dailyStat);
        }

        return Flux.fromIterable(mergedStats.values());
    }

    /**
     * Sets the clock whose zone is used for date conversion.
     * @param clock the clock to use
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Internal record for holding daily order statistics.
     */
    private record DailyOrderStat(
        LocalDate date,
        long orderCount,
        BigDecimal totalSales,
        long productsSold
    ) {
    }
}
