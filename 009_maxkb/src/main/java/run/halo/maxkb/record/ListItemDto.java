package run.halo.maxkb.record;

import lombok.Data;

/**
 * An option of a selector: its key, the label shown and the value chosen.
 */
@Data
public class ListItemDto {
    private String key;
    private String label;
    private String value;
}
