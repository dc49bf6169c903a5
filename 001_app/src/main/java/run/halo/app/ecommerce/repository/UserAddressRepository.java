package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;

@Repository
public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {

    Mono<UserAddress> findByIdAndCustomerId(Long id, Long customerId);
}
