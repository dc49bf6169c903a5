package run.halo.app.webhook.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An event type that a webhook subscribes to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("webhook_events")
public class WebhookEvent {

    @Id
    private Long id;

    private Long webhookId;

    private String eventType;
}
