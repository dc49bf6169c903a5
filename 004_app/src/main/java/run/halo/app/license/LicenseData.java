/*
 * Holds a license's name, assignee, trial and offline flags, and annotations, plus the products it
 * covers, each with its own expiry time and version constraint.
 */
package run.halo.app.license;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class LicenseData {
    private String licenseName;
    private String assigneeName;
    private List<Product> products;
    private boolean trial;
    private boolean offline;
    private Map<String, String> annotations;

    @Data
    public static class Product {
        private String name;
        private Instant expiresAt;
        private String versionConstraint;
    }
}
