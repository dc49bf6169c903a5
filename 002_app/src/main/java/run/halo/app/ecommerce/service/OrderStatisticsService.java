package run.halo.app.ecommerce.service;

import java.time.LocalDate;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.DailyStatisticsResponse;

/**
 * The shop's figures per day.
 */
public interface OrderStatisticsService {

    /**
     * One entry for each day from the start to the end date, both included.
     */
    Flux<DailyStatisticsResponse> getDailyStatistics(LocalDate startDate, LocalDate endDate);
}
