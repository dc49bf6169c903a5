package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.FulfillmentHistory;

@Repository
public interface FulfillmentHistoryRepository extends R2dbcRepository<FulfillmentHistory, Long> {
}
