/*
 * Finds the active host activation whose license covers a given store app. Activations are listed
 * sorted by name and filtered to active ones. Each is then tested with includes, which decodes the
 * license embedded in the activation code and checks its annotations. The first match by name
 * wins.
 */
package run.halo.appstore.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

class HaloProEntitlementService implements ProEntitlementService {

    /**
     * Annotation keys read from the decoded license: the first holds a boolean flag, the second a
     * JSON array of app names.
     */
    static final String INCLUDE_ALL_APPS = "halo.license.lxware.cn/include-all-apps";
    static final String INCLUDE_APPS = "halo.license.lxware.cn/include-apps";

    private static final JsonMapper JSON_MAPPER = JsonMapper.shared();

    private final ReactiveExtensionClient client;

    HaloProEntitlementService(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<Optional<String>> findEligibleActivationName(String appName) {
        // Sorting by name makes the pick stable when several activations qualify; if "a" and "b"
        // both cover the app, "a" is returned.
        return client.list(run.halo.app.license.Activation.class, null,
                        Comparator.comparing(activation -> activation.getMetadata().getName()))
                .filter(activation -> activation.getStatus() != null
                        && run.halo.app.license.Activation.State.active.equals(activation.getStatus().getState()))
                .filter(activation -> includes(activation, appName))
                .map(activation -> activation.getMetadata().getName())
                .next()
                .map(Optional::of)
                .defaultIfEmpty(Optional.empty());
    }

    boolean includes(run.halo.app.license.Activation activation, String appName) {
        var status = activation.getStatus();
        if (status == null
                || !run.halo.app.license.Activation.State.active.equals(status.getState())
                || !StringUtils.hasText(status.getActivationCode())) {
            return false;
        }
        try {
            // Only the part before the first hyphen is used; it is Base64-decoded to UTF-8 JSON
            // and mapped to LicenseData.
            var encoded = status.getActivationCode().split("-")[0];
            var license = JSON_MAPPER.readValue(
                    new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8),
                    run.halo.app.license.LicenseData.class
            );
            var annotations = license.getAnnotations();
            if (annotations == null) {
                return false;
            }
            // parseBoolean treats a missing value, or anything other than "true" in any letter
            // case, as false.
            if (Boolean.parseBoolean(annotations.get(INCLUDE_ALL_APPS))) {
                return true;
            }
            var include = annotations.get(INCLUDE_APPS);
            return StringUtils.hasText(include)
                    && JSON_MAPPER.readValue(include, new TypeReference<Set<String>>() {}).contains(appName);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
