/*
 * Spring application event carrying the id of a fulfillment that has shipped, delivered to
 * listeners through Spring's event mechanism.
 */
package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class FulfillmentShippedEvent extends ApplicationEvent {

    private final Long fulfillmentId;

    public FulfillmentShippedEvent(Object source, Long fulfillmentId) {
        super(source);
        this.fulfillmentId = fulfillmentId;
    }
}
