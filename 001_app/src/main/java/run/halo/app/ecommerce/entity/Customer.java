package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.ReadOnlyProperty;
import org.springframework.data.relational.core.mapping.Table;


/**
 * The shop's view of a user who buys.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "customers")
public class Customer {

    @Id
    private Long id;

    /**
     * The name of the user.
     */
    private String userId;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    private String avatar;

    private CustomerStatus status;

    private CustomerType type;

    private Instant lastSeenAt;

    /**
     * Set by the database when the customer is inserted.
     */
    @ReadOnlyProperty
    private Instant createdAt;

    public enum CustomerStatus {
        ACTIVE
    }

    public enum CustomerType {
        USER
    }
}
