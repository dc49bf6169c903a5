package run.halo.app.ecommerce.delivery;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

/**
 * A customer as a remote CDK server is sent it.
 */
@Builder
public record CustomerBody(
    Long id,
    String userId,
    String firstName,
    String lastName,
    String email,
    String phone,
    Customer.CustomerType type,
    Customer.CustomerStatus status
) {

    public static CustomerBody from(Customer customer) {
        return builder()
            .id(customer.getId())
            .userId(customer.getUserId())
            .firstName(customer.getFirstName())
            .lastName(customer.getLastName())
            .email(customer.getEmail())
            .phone(customer.getPhone())
            .type(customer.getType())
            .status(customer.getStatus())
            .build();
    }
}
