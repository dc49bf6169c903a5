package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import org.jspecify.annotations.Nullable;

/**
 * The customer's choices at checkout: the address the order is shipped to (one of theirs, or
 * one typed in, kept among theirs when saveAsNewAddress is set) and notes.
 */
public record CheckoutSubmitRequest(
    @Nullable Long selectedAddressId,
    @Nullable @Size(max = 1000) String customerNotes,
    @Nullable @Valid UserAddressUpsertRequest userAddress,
    @Nullable Boolean saveAsNewAddress
) {

    /**
     * Puts the choices into the checkout.
     */
    public void apply(CheckoutContext context) {
        context.setSelectedAddressId(selectedAddressId);
        context.setCustomerNotes(customerNotes);
        context.setUserAddress(userAddress);
        context.setSaveAsNewAddress(saveAsNewAddress);
    }
}
