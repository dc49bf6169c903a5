/*
 * Registers the activation-backed credential provider when the license Activation class can be
 * loaded. A provider that always completes empty is registered only when no other
 * ProStoreCredentialProvider bean exists. Callers therefore always find a provider, whether or not
 * licensing is present.
 */
package run.halo.appstore.credential;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;

@Configuration(proxyBeanMethods = false)
class StoreCredentialConfiguration {

    @Bean
    @Conditional(ProActivationCondition.class)
    ProStoreCredentialProvider haloProStoreCredentialProvider(ReactiveExtensionClient client) {
        return new HaloProStoreCredentialProvider(client);
    }

    @Bean
    @ConditionalOnMissingBean(ProStoreCredentialProvider.class)
    ProStoreCredentialProvider emptyProStoreCredentialProvider() {
        return Mono::empty;
    }

    static class ProActivationCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Tests for the class by name with the context class loader, so the check itself needs
            // no reference to the license type.
            return ClassUtils.isPresent(
                "run.halo.app.license.Activation", context.getClassLoader()
            );
        }
    }
}
