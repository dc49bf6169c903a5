package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.ProductCategory;

@Repository
public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {
}
