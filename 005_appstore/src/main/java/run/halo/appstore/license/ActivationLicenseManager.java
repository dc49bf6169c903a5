package run.halo.appstore.license;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;

/**
 * Hands a plugin the code of its application's active Activation, and nothing for any other.
 */
@Component
public class ActivationLicenseManager implements LicenseManager {

    private final ExtensionClient client;

    public ActivationLicenseManager(ExtensionClient client) {
        this.client = client;
    }

    @Override
    public Optional<String> getLicenseCode(String appId) {
        return client.list(Activation.class, activation -> !ExtensionUtil.isDeleted(activation)
                    && Objects.equals(appId, activation.getSpec().getAppName())
                    && activation.getStatus() != null
                    && Activation.State.active.equals(activation.getStatus().getState()), null)
            .stream()
            .map(activation -> activation.getStatus().getActivationCode())
            .filter(StringUtils::hasText)
            .findFirst();
    }
}
