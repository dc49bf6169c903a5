/*
 * Resolves an app name to an optional activation name, returned inside a Mono.
 */
package run.halo.appstore.license;

import java.util.Optional;

import reactor.core.publisher.Mono;

public interface ProEntitlementService {
    Mono<Optional<String>> findEligibleActivationName(String appName);
}
