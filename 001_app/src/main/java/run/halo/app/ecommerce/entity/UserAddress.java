package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An address a customer keeps for shipping.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "user_addresses")
public class UserAddress {

    @Id
    private Long id;

    private Long customerId;

    private String firstName;

    private String lastName;

    private String contactPhone;

    private String province;

    private String city;

    private String district;

    private String streetAddress;
}
