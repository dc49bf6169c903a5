package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.ReadOnlyProperty;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SpecDefinitions;


/**
 * A product of the shop; its variants carry the prices, the stock and the spec values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "products")
public class Product {

    @Id
    private Long id;

    private String handle;

    private String title;

    private String description;

    private String coverImageUrl;

    private ProductType productType;

    private SpecDefinitions specDefinition;

    private Long categoryId;

    private ProductStatus status;

    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    private BigDecimal minOriginalPrice;

    private BigDecimal maxOriginalPrice;

    private String externalLinkUrl;

    private String externalLinkButtonText;

    /**
     * Set by the database when the product is inserted.
     */
    @ReadOnlyProperty
    private Instant createdAt;

    private Instant updatedAt;

    public enum ProductStatus {
        DRAFT,
        PUBLISHED
    }

    public enum ProductType {
        PHYSICAL,
        VIRTUAL,
        EXTERNAL
    }

    /**
     * A spec of the product, such as a colour, and the values it may take.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinition {

        private String name;

        private List<SpecDefinitionValue> values;
    }

    /**
     * One value a spec may take.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinitionValue {

        private String value;
    }
}
