package run.halo.app.license;

import lombok.Data;

/**
 * Body of a licence report.
 */
@Data
public class LicenseReportRequest {
    private String licenseCode;
    private String deviceId;
    private String hostname;
    private boolean keepLatest;
}
