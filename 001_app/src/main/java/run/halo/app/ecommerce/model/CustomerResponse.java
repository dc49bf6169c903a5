package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

/**
 * A customer as the console shows it.
 */
@Builder
public record CustomerResponse(
    Long id,
    String userId,
    String firstName,
    String lastName,
    String email,
    String phone,
    String avatar,
    Customer.CustomerStatus status,
    Customer.CustomerType type,
    Instant lastSeenAt,
    Instant createdAt) {

    public static CustomerResponse toResponse(Customer customer) {
        return CustomerResponse.builder()
            .id(customer.getId())
            .userId(customer.getUserId())
            .firstName(customer.getFirstName())
            .lastName(customer.getLastName())
            .email(customer.getEmail())
            .phone(customer.getPhone())
            .avatar(customer.getAvatar())
            .status(customer.getStatus())
            .type(customer.getType())
            .lastSeenAt(customer.getLastSeenAt())
            .createdAt(customer.getCreatedAt())
            .build();
    }
}
