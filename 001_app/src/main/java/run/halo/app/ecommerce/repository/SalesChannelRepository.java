package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.SalesChannel;

@Repository
public interface SalesChannelRepository extends R2dbcRepository<SalesChannel, Long> {

    Flux<SalesChannel> findAllByIsDefaultTrue();
}
