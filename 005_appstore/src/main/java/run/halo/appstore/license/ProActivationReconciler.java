/*
 * Checks whether a Store activation that relies on a Pro activation can be served by that Pro
 * license. It reads the named Pro activation, decodes the license data held in that activation's
 * code, and tests the data's annotations against the activation's app. The result is written into
 * the status of the activation passed in, and every path returns null. The status is reset first,
 * so each run starts from a clean state.
 */
package run.halo.appstore.license;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;

import org.springframework.util.StringUtils;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Reconciler;

import tools.jackson.core.type.TypeReference;

/**
 * Resolves a Pro activation that has Store entitlement for the current app.
 */
public class ProActivationReconciler extends ActivationReconciler {

    private final ProActivationService proActivationService;

    public ProActivationReconciler(ExtensionClient client,
                                   LicenseService licenseService,
                                   ProActivationService proActivationService) {
        super(client, licenseService);
        this.proActivationService = proActivationService;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Reconciler.Result handleProActivation(Activation activation) {
        // Sets the state back to unknown and clears the old failure fields, so a failure from an
        // earlier run does not remain after its cause is gone.
        var status = activation.getStatus();
        status.setState(Activation.State.unknown);
        status.setFailureMessage(null);
        status.setFailureReason(null);

        var proActivationName = activation.getSpec().getProActivationName();
        // A null, empty or blank name fails at once, before any lookup.
        if (!StringUtils.hasText(proActivationName)) {
            status.setFailureReason("ProLicenseNotActivated");
            status.setFailureMessage("The selected Pro license is missing.");
            return null;
        }

        // Blocks for at most one minute. An empty result becomes an empty Optional, while running
        // past the timeout throws instead of returning.
        var paOpt = proActivationService.getProActivation(proActivationName)
            .blockOptional(Duration.ofMinutes(1));

        // A missing activation, one with no status, and one in any state other than active all
        // lead to the same not-activated failure.
        if (paOpt.isEmpty() || paOpt.get().getStatus() == null
            || !run.halo.app.license.Activation.State.active.equals(paOpt.get().getStatus().getState())) {
            status.setFailureReason("ProLicenseNotActivated");
            status.setFailureMessage("The Pro license is not activated.");
            return null;
        }

        var pa = paOpt.get();
        var spec = activation.getSpec();
        // Only the text before the first hyphen is Base64-decoded and then parsed as the Pro
        // license data JSON.
        var licenseDataBytes = Base64.getDecoder().decode(
            pa.getStatus().getActivationCode().split("-")[0]
        );
        var proLicenseData = JSON_MAPPER.readValue(new String(licenseDataBytes, StandardCharsets.UTF_8),
            run.halo.app.license.LicenseData.class);

        // The code and the sync time are recorded before the app check, so they stay on the status
        // even when the app turns out not to be included.
        status.setActivationCode(pa.getStatus().getActivationCode());
        status.setSynchronizesAt(clock.instant());

        // Missing annotations mean the check fails. An include-all-apps value that parses as true
        // passes at once. Otherwise the include-apps annotation is read as a JSON set of strings
        // that must contain the app name: a set holding "a" and "b" passes app "b" and fails app
        // "c".
        boolean valid = Optional.ofNullable(proLicenseData.getAnnotations())
            .map(annotations -> {
                var includeAllApps = Optional.ofNullable(
                        annotations.get("halo.license.lxware.cn/include-all-apps"))
                    .map(Boolean::parseBoolean)
                    .orElse(false);
                if (includeAllApps) {
                    return true;
                }
                var includeApps = Optional.ofNullable(annotations.get("halo.license.lxware.cn/include-apps"))
                    .map(includeAppsJson -> (Set<String>) JSON_MAPPER.readValue(includeAppsJson,
                        new TypeReference<Set<String>>() {
                        }))
                    .orElse(Set.of());
                return includeApps.contains(spec.getAppName());
            })
            .orElse(false);

        if (!valid) {
            status.setFailureReason("AppNotIncluded");
            status.setFailureMessage("The Pro license does not contain the app " + spec.getAppName() + ".");
            return null;
        }

        // This line is reached only when every earlier check has passed.
        status.setState(Activation.State.active);
        return null;
    }
}
