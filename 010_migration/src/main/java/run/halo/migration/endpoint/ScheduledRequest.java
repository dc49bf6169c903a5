/*
 * Request body for the scheduling preview; the endpoint handler checks every field.
 */
package run.halo.migration.endpoint;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;

@Data
public class ScheduledRequest {

    private String cronExpression;

    private String timezone;

    @Max(100)
    @Min(1)
    private Integer length;
}
