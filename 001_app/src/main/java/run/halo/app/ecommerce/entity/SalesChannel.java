package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Where orders are taken; orders made at checkout go to the default channel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sales_channels")
public class SalesChannel {

    @Id
    private Long id;

    private String name;

    private Boolean isDefault;
}
