/*
 * Spring configuration that wires the app store's license beans according to whether the host has
 * the run.halo.app.license.Activation class. When ProCondition finds that class, beans that read
 * host activations through the extension client are registered, along with reconcilers for pro
 * activation and license changes. Otherwise fallback beans report pro as unavailable and find no
 * entitlement. It also loads build metadata from the classpath for BuildInfoProperties.
 */
package run.halo.appstore.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.appstore.config.BuildInfoProperties;

@Configuration(proxyBeanMethods = false)
class AppStoreConfiguration {

    @Bean
    BuildInfoProperties buildInfoProperties() throws IOException {
        // The file is looked up through this module's class loader, and loadProperties throws
        // IOException if it is absent, which stops bean creation.
        var buildInfo = new ClassPathResource("META-INF/build-info.properties", getClass().getClassLoader());
        Properties properties = PropertiesLoaderUtils.loadProperties(new EncodedResource(buildInfo, StandardCharsets.ISO_8859_1));
        return new BuildInfoProperties(properties);
    }

    @Bean
    @Conditional(ProCondition.class)
    ProLicenseStatusProvider haloProLicenseStatusProvider(ReactiveExtensionClient client) {
        return new HaloProLicenseStatusProvider(client);
    }

    @Bean
    @ConditionalOnMissingBean(ProLicenseStatusProvider.class)
    ProLicenseStatusProvider unavailableProLicenseStatusProvider() {
        // Reports pro as unavailable, with no activation name, state or expiry.
        return () -> Mono.just(new ProLicenseStatus(false, null, null, null));
    }

    @Bean
    @Conditional(ProCondition.class)
    ProEntitlementService haloProEntitlementService(ReactiveExtensionClient client) {
        return new HaloProEntitlementService(client);
    }

    @Bean
    @ConditionalOnMissingBean(ProEntitlementService.class)
    ProEntitlementService unavailableProEntitlementService() {
        // Every app name yields an empty Optional, so license selection moves on to store
        // licenses.
        return appName -> Mono.just(Optional.empty());
    }

    @Bean
    @Conditional(ProCondition.class)
    ProActivationReconciler proActivationReconciler(
            ExtensionClient client,
            LicenseService licenseService,
            ReactiveExtensionClient reactiveClient
    ) {
        return new ProActivationReconciler(client, licenseService, new ProActivationServiceImpl(reactiveClient));
    }

    @Bean
    @Conditional(ProCondition.class)
    ProLicenseChangeReconciler proLicenseChangeReconciler(ExtensionClient client) {
        return new ProLicenseChangeReconciler(client);
    }

    /**
     * Registered only when no other ActivationReconciler bean exists.
     */
    @Bean
    @ConditionalOnMissingBean
    ActivationReconciler activationReconciler(ExtensionClient client, LicenseService licenseService) {
        return new ActivationReconciler(client, licenseService);
    }

    static class ProCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Checks by class name, so this condition can run even when the host lacks the license
            // API.
            return ClassUtils.isPresent("run.halo.app.license.Activation", context.getClassLoader());
        }
    }
}
