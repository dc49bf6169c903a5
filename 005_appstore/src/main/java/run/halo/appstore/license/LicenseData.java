package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class LicenseData {
  public static final String HALO_ISSUER = "https://www.halo.run";
  public static final String LXWARE_ISSUER = "https://www.lxware.cn";

  private String licenseName;

  private String assigneeName;

  private List<App> apps;

  private Map<String, String> annotations;

  private boolean trial;

  /**
   * Indicate whether the license data is bound offline.
   */
  private boolean offline;

  /**
   * Issuer of the license, for example {@link #HALO_ISSUER} or {@link #LXWARE_ISSUER}.
   */
  private String issuer;

  @Schema(name = "LicenseDataApp")
  @Data
  public static class App {

    private String appName;

    private Instant expiresAt;
  }
}
