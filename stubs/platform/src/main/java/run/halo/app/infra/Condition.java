package run.halo.app.infra;

import java.time.Instant;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Platform stand-in: an observation about an extension's state, kept in its status.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Condition {
    private String type;
    private ConditionStatus status;
    private Instant lastTransitionTime;
    private String reason;
    private String message;
}
