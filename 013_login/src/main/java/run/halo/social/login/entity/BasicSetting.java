package run.halo.social.login.entity;

import lombok.Data;

/**
 * The "basic" group of the plugin's settings.
 */
@Data
public class BasicSetting {
    private boolean rememberMe;
}
