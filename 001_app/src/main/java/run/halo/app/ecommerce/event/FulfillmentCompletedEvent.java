/*
 * Spring application event published with the id of a fulfillment that has completed, so listeners
 * can load and react to it.
 */
package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class FulfillmentCompletedEvent extends ApplicationEvent {

    private final Long fulfillmentId;

    public FulfillmentCompletedEvent(Object source, Long fulfillmentId) {
        super(source);
        this.fulfillmentId = fulfillmentId;
    }
}
