/*
 * Loads Activation resources and condenses them into license summaries for each application.
 * listGroupedByAppName fetches every activation and groups them by the trimmed spec app name. A
 * caller can pass one group to summarize, together with whether the application needs a license,
 * to get a single InstalledLicenseStatus. When exactly one activation exists, the result also
 * carries that activation's details.
 */
package run.halo.appstore.license;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
public class ActivationLookupService {

    private final ReactiveExtensionClient client;

    public ActivationLookupService(ReactiveExtensionClient client) {
        this.client = client;
    }

    /**
     * Activations whose app name is missing or blank are dropped. The rest are keyed by the
     * trimmed name, so " foo" and "foo" share one list. Linked maps keep keys in order of first
     * appearance, and each list is copied into an unmodifiable List. Keys are already unique, so
     * the merge function is never called.
     */
    public Mono<Map<String, List<Activation>>> listGroupedByAppName() {
        return client.listAll(Activation.class, ListOptions.builder().build(), Sort.unsorted())
                .filter(activation -> StringUtils.hasText(activation.getSpec().getAppName()))
                .collectMultimap(activation -> activation.getSpec().getAppName().trim(),
                        activation -> activation, LinkedHashMap::new)
                .map(grouped -> grouped.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                entry -> List.copyOf(entry.getValue()), (left, right) -> left,
                                LinkedHashMap::new)));
    }

    /**
     * Checks run in a fixed order: not required, none, more than one, deleting, active, expired,
     * then failure reason. For example, two activations for one app yield CONFLICT with no
     * summary, even if one of them is active.
     */
    public InstalledApplicationLicense summarize(boolean required,
            List<Activation> activations) {
        if (!required) {
            return InstalledApplicationLicense.notRequired();
        }
        if (activations.isEmpty()) {
            return new InstalledApplicationLicense(true,
                    InstalledLicenseStatus.NOT_ACTIVATED, null);
        }
        if (activations.size() > 1) {
            return new InstalledApplicationLicense(true,
                    InstalledLicenseStatus.CONFLICT, null);
        }

        var activation = activations.getFirst();
        // A set deletion timestamp takes priority over any state, so an active activation that is
        // being deleted reports DEACTIVATING.
        var deleting = activation.getMetadata().getDeletionTimestamp() != null;
        var status = activation.getStatus();
        var summary = new InstalledActivationSummary(
                activation.getMetadata().getName(),
                activation.getSpec().getSource(),
                status == null ? null : status.getState(),
                status == null ? null : status.getExpiresAt(),
                status == null ? null : status.getFailureReason(),
                deleting);

        if (deleting) {
            return new InstalledApplicationLicense(true,
                    InstalledLicenseStatus.DEACTIVATING, summary);
        }
        var state = status == null ? null : status.getState();
        if (Activation.State.active.equals(state)) {
            return new InstalledApplicationLicense(true,
                    InstalledLicenseStatus.ACTIVE, summary);
        }
        if (Activation.State.expired.equals(state)) {
            return new InstalledApplicationLicense(true,
                    InstalledLicenseStatus.EXPIRED, summary);
        }
        // Any remaining case, including an unknown state or a null status, reports ERROR when a
        // failure reason has text and ACTIVATING otherwise.
        var normalized = status != null && StringUtils.hasText(status.getFailureReason())
                ? InstalledLicenseStatus.ERROR
                : InstalledLicenseStatus.ACTIVATING;
        return new InstalledApplicationLicense(true, normalized, summary);
    }
}
