package run.halo.appstore;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;
import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.controller.Reconciler;
import run.halo.appstore.license.Activation;
import run.halo.appstore.license.ActivationNames;
import run.halo.appstore.license.ActivationReconciler;
import run.halo.appstore.license.Licenses;

class LicenseActivationTest extends AppStoreTestSupport {

    private static final String LICENSE_API = "/apis/console.api.license.halo.run/v1alpha1";

    private Activation activate(String rawCode) {
        install(plugin("1.0.0"), "plugin-ldap", "app-vrSqF",
            Map.of("store.halo.run/payment-model", "one-time"));
        web.post().uri(LICENSE_API + "/activations").bodyValue(Map.of("spec",
                Map.of("appName", "app-vrSqF", "source", "raw", "rawCode", rawCode)))
            .exchange().expectStatus().isOk();
        var name = ActivationNames.forApp("app-vrSqF");
        context.getBean(ActivationReconciler.class).reconcile(new Reconciler.Request(name));
        return client.fetch(Activation.class, name).orElseThrow();
    }

    @Test
    void anActivationWhoseCodeDoesNotDecodeShowsItsFailureAndHandsNoCode() {
        var activation = activate("not-a-licence-code");

        assertThat(activation.getStatus().getState()).isEqualTo(Activation.State.unknown);
        assertThat(activation.getStatus().getFailureReason()).isEqualTo("DecodeLicenseError");
        web.get().uri(LICENSE_API + "/installed-apps/licenses").exchange().expectBody()
            .jsonPath("$.items[0].license.status").isEqualTo("ERROR");
        assertThat(Licenses.getLicenseManager().getLicenseCode("app-vrSqF")).isEmpty();
    }

    @Test
    void aCodeTheLicenceServerRefusesStaysInactiveAndItsPluginIsDisabled() {
        var data = "{\"licenseName\":\"l\",\"apps\":[{\"appName\":\"app-vrSqF\"}]}";
        var activation = activate(Base64.getEncoder()
            .encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "-AA==-AA==");

        assertThat(activation.getStatus().getState()).isEqualTo(Activation.State.unknown);
        assertThat(activation.getStatus().getFailureReason()).isEqualTo("ReportLicenseError");
        assertThat(activation.getStatus().getFailureMessage()).contains("403");
        assertThat(client.fetch(Plugin.class, "plugin-ldap").orElseThrow().getSpec().getEnabled())
            .isFalse();
    }

    @Test
    void aMissingActivationIsNotFound() {
        web.get().uri(LICENSE_API + "/activations/nope").exchange().expectStatus().isNotFound();
        web.delete().uri(LICENSE_API + "/activations/nope/force?confirmed=true").exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void theLicenceManagerHandsOnlyTheCodeOfAnActiveActivationWhileTheModuleRuns() {
        for (var state : Activation.State.values()) {
            var activation = new Activation();
            activation.setMetadata(new Metadata());
            activation.getMetadata().setName(state.name());
            activation.getSpec().setAppName("app-" + state);
            activation.getStatus().setState(state);
            activation.getStatus().setActivationCode("code-" + state);
            client.create(activation);
        }
        var manager = Licenses.getLicenseManager();
        assertThat(manager.getLicenseCode("app-active")).contains("code-active");
        assertThat(manager.getLicenseCode("app-expired")).isEmpty();
        assertThat(manager.getLicenseCode("app-unknown")).isEmpty();

        context.getBean(run.halo.app.plugin.BasePlugin.class).stop();
        assertThat(Licenses.getLicenseManager()).isNull();
        context.getBean(run.halo.app.plugin.BasePlugin.class).start();
    }
}
