/*
 * Gives synchronous access to the plugin's base, sync and display settings and derives one usable
 * MaxKB address from them.
 */
package run.halo.maxkb;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.web.server.ServerWebInputException;

import run.halo.maxkb.record.BaseSetting;
import run.halo.maxkb.record.DisplaySetting;
import run.halo.maxkb.record.SyncSetting;

public interface MaxKBConfigGetter {

    @NonNull
    BaseSetting getBaseConfig();

    SyncSetting getSyncSetting();

    @NonNull
    DisplaySetting getDisplaySetting();

    @NonNull
    default String getExternalUrl() {
        // The base host wins when non-blank; otherwise the display externalUrl is used. If both
        // are null or blank, a user-facing input error is thrown.
        return Optional.ofNullable(getBaseConfig().host())
            .filter(StringUtils::isNotBlank)
            .or(() -> Optional.ofNullable(getDisplaySetting().externalUrl()))
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new ServerWebInputException("MaxKB 不可用, 请联系管理员"));
    }
}
