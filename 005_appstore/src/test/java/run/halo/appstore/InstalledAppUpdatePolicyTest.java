package run.halo.appstore;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import run.halo.appstore.client.StoreApplication;
import run.halo.appstore.client.StoreRelease;
import run.halo.appstore.update.InstalledApp;
import run.halo.appstore.update.InstalledAppKind;
import run.halo.appstore.update.InstalledAppUpdatePolicy;
import run.halo.appstore.update.InstalledAppUpdateStatus;

class InstalledAppUpdatePolicyTest {

    private final InstalledAppUpdatePolicy policy = new InstalledAppUpdatePolicy();

    private final InstalledApp local =
        new InstalledApp(InstalledAppKind.PLUGIN, "p", "P", "app-p", "1.2.0", false);

    private InstalledAppUpdateStatus status(StoreApplication.Type type, String version) {
        return policy.evaluate(local, new StoreApplication("app-p", type,
            new StoreRelease(version, ">=2.20.0"), true), "2.22.0").status();
    }

    @Test
    void comparesTheInstalledVersionWithTheStoresLatest() {
        var plugin = StoreApplication.Type.PLUGIN;
        assertThat(status(plugin, "1.10.0")).isEqualTo(InstalledAppUpdateStatus.UPDATE_AVAILABLE);
        assertThat(status(plugin, "1.2.0")).isEqualTo(InstalledAppUpdateStatus.UP_TO_DATE);
        assertThat(status(plugin, "1.1.9")).isEqualTo(InstalledAppUpdateStatus.AHEAD_OF_STORE);
        assertThat(status(plugin, "latest"))
            .isEqualTo(InstalledAppUpdateStatus.INVALID_RELEASE_VERSION);
        assertThat(status(StoreApplication.Type.THEME, "1.3.0"))
            .isEqualTo(InstalledAppUpdateStatus.STORE_TYPE_MISMATCH);
        assertThat(policy.evaluate(local, null, "2.22.0").status())
            .isEqualTo(InstalledAppUpdateStatus.STORE_APP_NOT_FOUND);
        var notDownloadable = policy.evaluate(local, new StoreApplication("app-p",
            plugin, new StoreRelease("1.3.0", null), false), "2.22.0");
        assertThat(notDownloadable.upgradeable()).isFalse();
        assertThat(policy.blockers(notDownloadable)).extracting(Enum::name)
            .containsExactly("NOT_DOWNLOADABLE");
    }

    @Test
    void checksTheHaloVersionAgainstWhatAReleaseRequires() {
        assertThat(policy.isCompatible("2.22.0", ">=2.30.0")).isFalse();
        assertThat(policy.isCompatible("2.22.0", "2.20.0")).isTrue();
        assertThat(policy.isCompatible("2.19.0", "2.20.0")).isFalse();
        assertThat(policy.isCompatible("2.22.0-beta.1", ">=2.22.0")).isTrue();
        assertThat(policy.isCompatible("0.0.0", ">=1.0.0")).isFalse();
        assertThat(policy.isCompatible("unknown", "*")).isTrue();
        assertThat(policy.isCompatible("2.22.0", "not a range")).isFalse();
    }
}
