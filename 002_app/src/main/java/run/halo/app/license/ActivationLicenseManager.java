package run.halo.app.license;

import java.util.Objects;
import java.util.Optional;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * The licence manager of the product licences: the code of an active {@link Activation} of the
 * product, set into {@link Licenses} at start.
 */
@Component
public class ActivationLicenseManager implements LicenseManager, InitializingBean {

    private final ExtensionClient client;

    private final ReactiveExtensionClient reactiveClient;

    public ActivationLicenseManager(ExtensionClient client,
        ReactiveExtensionClient reactiveClient) {
        this.client = client;
        this.reactiveClient = reactiveClient;
    }

    private static boolean isActive(Activation activation, String productName) {
        return Objects.equals(productName, activation.getSpec().getProductName())
            && activation.getStatus().getState() == Activation.State.active;
    }

    @Override
    public Mono<String> getLicenseCodeMono(String productName) {
        return reactiveClient.list(Activation.class, a -> isActive(a, productName), null)
            .mapNotNull(a -> a.getStatus().getActivationCode())
            .next();
    }

    @Override
    public Optional<String> getLicenseCode(String productName) {
        return client.list(Activation.class, a -> isActive(a, productName), null).stream()
            .map(a -> a.getStatus().getActivationCode())
            .filter(Objects::nonNull)
            .findFirst();
    }

    @Override
    public void afterPropertiesSet() {
        Licenses.setLicenseManager(this);
    }
}
