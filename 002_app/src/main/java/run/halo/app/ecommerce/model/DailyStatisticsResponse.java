package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Builder;

/**
 * The figures of one day: paid orders, their sales, the units sold and the new customers.
 */
@Builder
public record DailyStatisticsResponse(
    LocalDate date,
    long orders,
    BigDecimal sales,
    long productsSold,
    long customers
) {
}
