package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a product is deleted.
 */
@Getter
public class ProductDeletedEvent extends ApplicationEvent {

    private final Long productId;

    public ProductDeletedEvent(Object source, Long productId) {
        super(source);
        this.productId = productId;
    }
}
