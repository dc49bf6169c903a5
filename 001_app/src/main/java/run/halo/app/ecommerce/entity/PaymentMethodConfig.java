package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of a payment method, kept as JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaymentMethodConfig {

    private Map<String, Object> settings;
}
