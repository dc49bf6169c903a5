package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.Size;

/**
 * An address the customer types in at checkout.
 */
public record UserAddressUpsertRequest(
    @Size(max = 100) String firstName,
    @Size(max = 100) String lastName,
    @Size(max = 32) String contactPhone,
    @Size(max = 100) String province,
    @Size(max = 100) String city,
    @Size(max = 100) String district,
    @Size(max = 255) String streetAddress
) {
}
