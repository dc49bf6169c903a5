package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * An admin's note on an order.
 */
public record OrderTimelineNoteRequest(@NotBlank @Size(max = 2000) String content) {
}
