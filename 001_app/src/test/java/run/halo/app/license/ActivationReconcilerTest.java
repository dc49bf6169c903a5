package run.halo.app.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Optional;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.boot.info.BuildProperties;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.controller.Reconciler;

class ActivationReconcilerTest {

    private final ExtensionClient client = mock(ExtensionClient.class);

    private final LicenseService licenseService = mock(LicenseService.class);

    private final ActivationReconciler reconciler = new ActivationReconciler(client,
        licenseService, new BuildProperties(new Properties()));

    private Activation reconcile(String code) {
        Activation activation = new Activation();
        activation.setMetadata(new Metadata());
        activation.getMetadata().setName("pro");
        activation.getSpec().setSource(Activation.Source.raw);
        activation.getSpec().setProductName("product-halo-commercial");
        activation.getSpec().setRawCode(code);
        when(client.fetch(Activation.class, "pro")).thenReturn(Optional.of(activation));

        reconciler.reconcile(new Reconciler.Request("pro"));

        var updated = ArgumentCaptor.forClass(Activation.class);
        verify(client).update(updated.capture());
        verify(licenseService, never()).reportLicense(any());
        return updated.getValue();
    }

    @Test
    void codeWhoseCertificateDoesNotChainFails() throws Exception {
        Activation activation = reconcile(CheckLicenseTest.codeWithForeignCertificate());

        assertThat(activation.getStatus().getState()).isEqualTo(Activation.State.unknown);
        assertThat(activation.getStatus().getFailureReason()).isEqualTo("SystemError");
        assertThat(activation.getMetadata().getFinalizers())
            .contains(Activation.USAGE_DELETION_FINALIZER);
    }

    @Test
    void malformedCodeFails() {
        Activation activation = reconcile("not-a-licence-code");

        assertThat(activation.getStatus().getState()).isEqualTo(Activation.State.unknown);
        assertThat(activation.getStatus().getFailureReason()).isEqualTo("InvalidLicenseCode");
        assertThat(activation.getStatus().getActivationCode()).isEqualTo("not-a-licence-code");
    }
}
