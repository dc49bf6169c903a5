package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * An item of a checkout, checked when the checkout was prepared: the variant can be bought in
 * this quantity, at this price.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifiedCheckoutItem {

    private Long productVariantId;

    private Integer quantity;

    private @Nullable Long selectedShippingRateId;

    /**
     * The unit price when the checkout was prepared.
     */
    private BigDecimal price;
}
