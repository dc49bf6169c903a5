/*
 * Holds previewed fire instants in ascending order, possibly fewer than requested.
 */
package run.halo.migration.endpoint;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
public class ScheduledResponse {
    private List<Instant> scheduling;
}
