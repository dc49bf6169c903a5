package run.halo.app.ecommerce.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The form that starts a checkout: the variants to buy and their quantities, e.g.
 * {@code items[0].productVariantId=1&items[0].quantity=2}.
 */
@Data
public class PrepareCheckoutRequest {

    private List<Item> items = new ArrayList<>();

    private CheckoutSource source = CheckoutSource.BUY_NOW;

    /**
     * A variant to buy.
     */
    @Data
    public static class Item {

        private Long productVariantId;

        private Integer quantity;

        private @Nullable Long selectedShippingRateId;
    }

    /**
     * Every item names a variant, once, with a quantity of at least one.
     */
    public enum PrepareCheckoutFormValidator implements Validator {
        INSTANCE;

        @Override
        public boolean supports(Class<?> clazz) {
            return PrepareCheckoutRequest.class.isAssignableFrom(clazz);
        }

        @Override
        public void validate(Object target, Errors errors) {
            var items = ((PrepareCheckoutRequest) target).getItems();
            if (items == null || items.isEmpty()) {
                errors.rejectValue("items", "NotEmpty", "Choose at least one item.");
                return;
            }
            var variantIds = new HashSet<Long>();
            for (int i = 0; i < items.size(); i++) {
                var item = items.get(i);
                if (item.getProductVariantId() == null) {
                    errors.rejectValue("items[" + i + "].productVariantId", "NotNull",
                        "The variant is required.");
                } else if (!variantIds.add(item.getProductVariantId())) {
                    errors.rejectValue("items[" + i + "].productVariantId", "Duplicated",
                        "The variant is chosen twice.");
                }
                if (item.getQuantity() == null || item.getQuantity() < 1) {
                    errors.rejectValue("items[" + i + "].quantity", "Min",
                        "The quantity must be at least 1.");
                }
            }
        }
    }
}
