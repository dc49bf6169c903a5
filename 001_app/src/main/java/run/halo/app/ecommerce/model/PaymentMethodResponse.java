package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;

/**
 * A payment method offered at checkout, without its settings.
 */
@Builder
public record PaymentMethodResponse(
    Long id,
    PaymentProvider provider,
    String displayName,
    String iconUrl,
    List<PaymentScene> supportedScenes
) {
}
