package run.halo.app.ecommerce.payment;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * The settings of a payment method were changed.
 */
@Getter
public class PaymentConfigChangedEvent extends ApplicationEvent {

    private final PaymentMethod paymentMethod;

    public PaymentConfigChangedEvent(Object source, PaymentMethod paymentMethod) {
        super(source);
        this.paymentMethod = paymentMethod;
    }
}
