package run.halo.post.resrict.read.starter.entity.response;

import lombok.Builder;
import lombok.Data;

/**
 * An enabled payment provider as the reader chooses it: its display label and setting name.
 */
@Data
@Builder
public class PayProviderResponse {
    private String label;
    private String name;
}
