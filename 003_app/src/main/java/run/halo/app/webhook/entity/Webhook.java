package run.halo.app.webhook.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A webhook: the URL that subscribed shop events are posted to, signed with the secret.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("webhooks")
public class Webhook {

    @Id
    private Long id;

    private String name;

    private String url;

    private String secret;

    private Boolean enabled;

    private Instant createdAt;

    private Instant updatedAt;
}
