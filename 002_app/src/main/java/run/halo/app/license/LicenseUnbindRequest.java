package run.halo.app.license;

import lombok.Data;

/**
 * Body of a licence unbind.
 */
@Data
public class LicenseUnbindRequest {
    private String licenseCode;
    private String deviceId;
    private String hostname;
}
