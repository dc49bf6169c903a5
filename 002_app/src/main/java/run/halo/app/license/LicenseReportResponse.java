package run.halo.app.license;

import lombok.Data;

/**
 * Reply to a licence report; carries a newer code when the server has one.
 */
@Data
public class LicenseReportResponse {
    private String latestLicenseCode;
}
