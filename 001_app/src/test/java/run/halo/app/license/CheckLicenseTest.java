package run.halo.app.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ExtensionClient;

class CheckLicenseTest {

    private static final String PRODUCT = "product-halo-commercial";

    /**
     * A code whose certificate is a public CA's from the JDK's trust store, so it does not chain
     * to the embedded root.
     */
    static String codeWithForeignCertificate() throws Exception {
        var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509Certificate cert = ((X509TrustManager) factory.getTrustManagers()[0])
            .getAcceptedIssuers()[0];
        var encoder = Base64.getEncoder();
        return encoder.encodeToString("{\"products\":[]}".getBytes(StandardCharsets.UTF_8))
            + "-" + encoder.encodeToString(new byte[] {1, 2, 3})
            + "-" + encoder.encodeToString(cert.getEncoded());
    }

    private static void manage(String code) {
        Licenses.setLicenseManager(new LicenseManager() {
            @Override
            public Mono<String> getLicenseCodeMono(String productName) {
                return Mono.justOrEmpty(code);
            }

            @Override
            public Optional<String> getLicenseCode(String productName) {
                return Optional.ofNullable(code);
            }
        });
    }

    private static void assertNotLicensed() {
        assertThat(CheckLicense.hasLicensed(PRODUCT)).isFalse();
        assertThat(CheckLicense.hasLicensedMono(PRODUCT).block()).isFalse();
    }

    @AfterEach
    void unsetManager() {
        Licenses.setLicenseManager(null);
    }

    @Test
    void notLicensedWithoutManager() {
        assertNotLicensed();
    }

    @Test
    void notLicensedWithoutCode() {
        manage(null);
        assertNotLicensed();
        manage(" ");
        assertThat(CheckLicense.hasLicensed(PRODUCT)).isFalse();
    }

    @Test
    void notLicensedWithMalformedCode() {
        manage("only-two");
        assertNotLicensed();
    }

    @Test
    void notLicensedWhenCertificateDoesNotChainToRoot() throws Exception {
        manage(codeWithForeignCertificate());
        assertNotLicensed();
    }

    @Test
    void activationManagerHandsOutNoCodeOfAnInactiveActivation() {
        Activation activation = new Activation();
        activation.getSpec().setProductName(PRODUCT);
        activation.getStatus().setActivationCode("a-b-c");
        var client = mock(ExtensionClient.class);
        when(client.list(eq(Activation.class), any(), any())).thenAnswer(invocation -> {
            Predicate<Activation> filter = invocation.getArgument(1);
            return filter.test(activation) ? List.of(activation) : List.of();
        });
        var manager = new ActivationLicenseManager(client, null);

        assertThat(manager.getLicenseCode(PRODUCT)).isEmpty();
        activation.getStatus().setState(Activation.State.active);
        assertThat(manager.getLicenseCode(PRODUCT)).contains("a-b-c");
        assertThat(manager.getLicenseCode("product-halo-pro")).isEmpty();
    }
}
