/*
 * Looks up Pro activations, either the first active one or one by name.
 */
package run.halo.appstore.license;

import reactor.core.publisher.Mono;

public interface ProActivationService {
    Mono<run.halo.app.license.Activation> getActiveProActivation();

    Mono<run.halo.app.license.Activation> getProActivation(String proActivationName);
}
