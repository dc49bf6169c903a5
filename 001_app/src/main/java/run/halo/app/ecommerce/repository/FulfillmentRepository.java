package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.Fulfillment;

@Repository
public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {
}
