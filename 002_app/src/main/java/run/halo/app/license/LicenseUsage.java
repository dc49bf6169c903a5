package run.halo.app.license;

import lombok.Data;

/**
 * A licence usage that the server deleted.
 */
@Data
public class LicenseUsage {
    private String id;
}
