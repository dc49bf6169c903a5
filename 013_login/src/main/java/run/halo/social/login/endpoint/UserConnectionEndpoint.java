/*
 * Console API under /auth-providers that creates and deletes custom OIDC or generic OAuth2 login
 * providers, each backed by three resources tied together by name. Creation stores an AuthProvider
 * with a generated name and then rewrites its URLs with that name. It attaches a ConfigMap
 * reference and saves the provider again, then creates the ConfigMap and a
 * SocialClientRegistration named the same as the provider. Deletion works through the same links
 * in reverse: it drops the provider's enabled state from the "system" ConfigMap, then deletes the
 * ConfigMap, the registration and the provider itself. After each delete it polls until the
 * resource can no longer be fetched, so every step sees the previous deletion completed.
 */
package run.halo.social.login.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerErrorException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.AuthProvider;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.SystemSetting;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.social.login.exception.RetryException;
import run.halo.social.login.extension.SocialClientRegistration;
import run.halo.social.login.request.AuthProviderCreationReq;

/**
 * Console endpoint for creating & deleting {@link run.halo.app.core.extension.AuthProvider}.
 */
@Slf4j
@Component
@AllArgsConstructor
public class UserConnectionEndpoint implements CustomEndpoint {

    /**
     * Shared reactive extension store used for every fetch, create, update and delete in this
     * endpoint.
     */
    private final ReactiveExtensionClient client;


    /**
     * OpenAPI tag applied to both documented operations below.
     */
    private final String tag = "console.social.halo.run/v1alpha1/Social";

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All routes from nested are mounted under "/auth-providers", giving POST
        // "/auth-providers" and DELETE "/auth-providers/{name}" inside the
        // console.social.halo.run/v1alpha1 group.
        return SpringdocRouteBuilder.route()
            .nest(RequestPredicates.path("/auth-providers"), this::nested)
            .build();
    }

    /**
     * Builds the two documented routes; the builders only add OpenAPI metadata, and the handlers
     * do the work.
     */
    RouterFunction<ServerResponse> nested() {
        return SpringdocRouteBuilder.route()
            .POST("", this::createAuthProvider, builder -> builder
                .operationId("AuthProvider Creation")
                .description("Create a custom AuthProivder for OIDC or OAuth2")
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(AuthProviderCreationReq.class))))
                .response(responseBuilder().implementation(AuthProvider.class))
                .tag(tag))
            .DELETE("/{name}", this::deleteAuthProvider, builder -> builder
                .operationId("AuthProvider deleted")
                .description("Delete a custom authprovider for OIDC or OAuth2")
                .parameter(parameterBuilder()
                    .name("name")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class))
                .tag(tag))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Places these routes in the console API group and version; the tag field uses the same
        // string.
        return GroupVersion.parseAPIVersion("console.social.halo.run/v1alpha1");
    }

    /**
     * Steps run strictly in sequence, each receiving the AuthProvider. If the provider does not
     * exist, or if the "system" ConfigMap cannot be fetched in removeEnable, the chain completes
     * empty before any delete and no response body is built.
     */
    Mono<ServerResponse> deleteAuthProvider(ServerRequest request) {
        String metadataName = request.pathVariable("name");
        return client.fetch(AuthProvider.class, metadataName)
            .flatMap(this::removeEnable)
            .flatMap(this::removeConfigMap)
            .flatMap(this::removeSocialClient)
            .flatMap(this.client::delete)
            .flatMap(provider -> waitForAuthProviderDeleted(metadataName)
                .thenReturn(provider))
            .flatMap(p -> ServerResponse.ok().build());
    }

    /**
     * Each time the provider can still be fetched, a RetryException is thrown and the fetch is
     * resubscribed after 100 ms, for up to 20 retries (about 2 seconds). After that a
     * ServerErrorException is raised. Once the fetch comes back empty, no error is thrown and the
     * Mono completes.
     */
    Mono<Void> waitForAuthProviderDeleted(String name) {
        return client.fetch(AuthProvider.class, name)
            .doOnNext(scr -> {
                throw new RetryException("Re-check if the AuthProvider  is deleted successfully");
            })
            .retryWhen(Retry.fixedDelay(20, Duration.ofMillis(100))
                .filter(RetryException.class::isInstance)
                .onRetryExhaustedThrow((spec, signal) ->
                    new ServerErrorException("Wait timeout for AuthProvider deleted", null)
                ))
            .then();

    }

    /**
     * The registration is looked up by the provider's own name, because creation gives both the
     * same name. If none exists, defaultIfEmpty passes the provider on so deletion continues.
     */
    Mono<AuthProvider> removeSocialClient(AuthProvider authProvider) {
        return client.fetch(SocialClientRegistration.class, authProvider.getMetadata().getName())
            .flatMap(this.client::delete)
            .flatMap(scr -> waitForScrDeleted(authProvider.getMetadata().getName())
                .thenReturn(authProvider))
            .defaultIfEmpty(authProvider);
    }

    /**
     * Same polling rule as waitForAuthProviderDeleted: up to 20 checks 100 ms apart before timing
     * out.
     */
    Mono<Void> waitForScrDeleted(String name) {
        return client.fetch(SocialClientRegistration.class, name)
            .doOnNext(scr -> {
                throw new RetryException("Re-check if the SocialClientRegistration  "
                    + "is deleted successfully");
            })
            .retryWhen(Retry.fixedDelay(20, Duration.ofMillis(100))
                .filter(t -> t instanceof RetryException)
                .onRetryExhaustedThrow((spec, signal) -> new ServerErrorException(
                    "Wait timeout for SocialClientRegistration deleted", null)
            ))
            .then();
    }


    Mono<AuthProvider> removeConfigMap(AuthProvider provider) {
        // A provider without a ConfigMap reference skips this step; a reference to a ConfigMap
        // that no longer exists is also passed over through defaultIfEmpty.
        if (provider.getSpec().getConfigMapRef() != null) {
            String configRef = provider.getSpec().getConfigMapRef().getName();
            return this.client.fetch(ConfigMap.class, configRef)
                .flatMap(this.client::delete)
                .flatMap(configMap -> waitForConfRefDeleted(configRef)
                    .thenReturn(provider)
                )
                .defaultIfEmpty(provider);
        }
        // The provider is non-null here, so this emits it unchanged.
        return Mono.justOrEmpty(provider);
    }

    Mono<Void> waitForConfRefDeleted(String configRef) {
        // Polls the referenced ConfigMap until it is gone, with the same 20-retry, 100 ms limit.
        return this.client.fetch(ConfigMap.class, configRef)
            .doOnNext(cm -> {
                throw new RetryException("Re-check if the ConfigMap is deleted successfully");
            })
            .retryWhen(Retry.fixedDelay(20, Duration.ofMillis(100))
                .filter(t -> t instanceof RetryException)
                .onRetryExhaustedThrow((spec, signal) -> new ServerErrorException(
                    "Wait timeout for ConfigMap deleted", null)
            ))
            .then();
    }


    /**
     * Removes the provider from the list of provider states held as JSON under the "authProvider"
     * key of the "system" ConfigMap, then saves that ConfigMap. For example, states [github,
     * oidc-abc] become [github] when deleting "oidc-abc". If the data is null or the value is
     * blank, the provider passes through with no update.
     */
    Mono<AuthProvider> removeEnable(AuthProvider authProvider) {
        return this.client.fetch(ConfigMap.class, "system")
            .flatMap(configMap -> {
                if (configMap.getData() != null) {
                    Map<String, String> data = configMap.getData();
                    String providerGroup = data.get("authProvider");
                    if (StringUtils.isNotBlank(providerGroup)) {
                        SystemSetting.AuthProvider provider =
                            JsonUtils.jsonToObject(providerGroup, SystemSetting.AuthProvider.class);
                        // Only the first state whose name matches is removed; later duplicates, if
                        // any, remain.
                        Optional<SystemSetting.AuthProviderState> optioal = provider.getStates()
                            .stream().filter(s ->
                                s.getName().equals(authProvider.getMetadata().getName()))
                            .findFirst();
                        if (optioal.isPresent()) {
                            provider.getStates().remove(optioal.get());
                        }
                        // The JSON is rewritten and the ConfigMap updated even when no state
                        // matched.
                        data.put("authProvider", JsonUtils.objectToJson(provider));
                        configMap.setData(data);
                        return this.client.update(configMap)
                            .map(c -> authProvider);
                    }
                }
                return Mono.justOrEmpty(authProvider);
            });
    }


    /**
     * Reads the request body and builds the provider and its two companion resources; the response
     * body is the provider as saved after its URLs and ConfigMap reference were set.
     */
    Mono<ServerResponse> createAuthProvider(ServerRequest request) {
        return request.bodyToMono(AuthProviderCreationReq.class)
            .flatMap(req -> {
                // The group "genericSocialLogin" is reused below as the only key in the new
                // ConfigMap, so the setting form and the stored values line up.
                AuthProvider.SettingRef settingRef = new AuthProvider.SettingRef();
                settingRef.setGroup("genericSocialLogin");
                settingRef.setName("plugin-social-generic-setting");

                AuthProvider authProvider = new AuthProvider();
                Metadata metadata = new Metadata();
                // Only a prefix is given; the store completes the name. An auth type of "oidc"
                // gives names of the form "oidc-…", and every later name is built from that
                // result.
                metadata.setGenerateName(req.getAuthType() + "-");
                // Set label to label manage the auth provider managed by this plugin.
                metadata.setLabels(new HashMap<>() {
                    {
                        put("plugin.halo.run/plugin-name", "plugin-social-login");
                        // Marks the provider as supporting account binding, alongside the plugin
                        // ownership label.
                        put("auth.halo.run/auth-binding", "true");
                    }
                });

                authProvider.setMetadata(metadata);
                AuthProvider.AuthProviderSpec spec = new AuthProvider.AuthProviderSpec();
                spec.setDisplayName(req.getDisplayName());
                spec.setDescription(req.getDescription());
                spec.setLogo(req.getLogo());
                spec.setWebsite(req.getWebsite());
                spec.setHelpPage(req.getHelpPage());

                // Fill the authenticationUrl bindingUrl and unbindUrl with a temp value,
                // they are adjusted once the provider name has been generated.
                spec.setAuthenticationUrl("/social/authorization/");
                spec.setBindingUrl("/social/authorization/");
                // Placeholder as well; it gains the provider name and a "/disconnect" suffix after
                // creation.
                spec.setUnbindUrl("/apis/uc.api.auth.halo.run/v1alpha1/user-connections/");

                spec.setSettingRef(settingRef);
                authProvider.setSpec(spec);

                // The created provider carries the generated name, which is why the URLs, the
                // ConfigMap name and the registration name can only be filled in after this call.
                return this.client.create(authProvider)
                    .flatMap(provider -> {
                        // update authentication bindingUrl and unbindUrl path.
                        AuthProvider.AuthProviderSpec providerSpec = provider.getSpec();
                        // With name "oidc-abc" this gives "/social/authorization/oidc-abc" for
                        // both, and the unbind URL names the user connection of the provider.
                        providerSpec.setAuthenticationUrl(
                            "/social/authorization/" + provider.getMetadata().getName()
                        );
                        providerSpec.setBindingUrl(
                            "/social/authorization/" + provider.getMetadata().getName()
                        );
                        // For "oidc-abc" this gives
                        // "/apis/uc.api.auth.halo.run/v1alpha1/user-connections/oidc-abc/disconnect".
                        providerSpec.setUnbindUrl("/apis/uc.api.auth.halo.run/v1alpha1/"
                            + "user-connections/" + provider.getMetadata().getName() + "/disconnect"
                        );


                        // init a config map for the new auth provider.
                        // set configMapRef to "social-login-xxxx-config"
                        AuthProvider.ConfigMapRef configMapRef =
                            new AuthProvider.ConfigMapRef();
                        // For "oidc-abc" this is "social-login-oidc-abc-config". removeConfigMap
                        // later deletes it through the same configMapRef.
                        String configName =
                            "social-login-" + provider.getMetadata().getName() + "-config";
                        configMapRef.setName(configName);
                        providerSpec.setConfigMapRef(configMapRef);
                        provider.setSpec(providerSpec);

                        ConfigMap configMap = new ConfigMap();
                        // The data starts with the setting group mapped to an empty string, so the
                        // ConfigMap exists before any setting is saved.
                        configMap.setData(new HashMap<>() {
                            {
                                put(settingRef.getGroup(), "");
                            }
                        });
                        Metadata metadataC = new Metadata();
                        metadataC.setName(configName);
                        configMap.setMetadata(metadataC);

                        // The provider is saved with its final URLs and ConfigMap reference before
                        // the ConfigMap and registration are created. A failure in a later step
                        // leaves the resources created before it in place, since nothing here
                        // removes them.
                        return this.client.update(provider)
                            .flatMap(p -> this.client.create(configMap)
                                // Create a SocialClientRegistration for the new auth provider.
                                .flatMap(c -> {
                                    SocialClientRegistration socialClientRegistration =
                                        new SocialClientRegistration();
                                    Metadata metadataSocial = new Metadata();
                                    metadataSocial.setLabels(new HashMap<>() {
                                        {
                                            put("plugin.halo.run/plugin-name",
                                                "plugin-social-login");
                                        }
                                    });
                                    // Set the name of SocialClientRegistration
                                    // equal to the name of AuthProvider.
                                    // There is a one-to-one relationship.
                                    metadataSocial.setName(provider.getMetadata().getName());
                                    socialClientRegistration.setMetadata(metadataSocial);
                                    SocialClientRegistration.SocialClientRegistrationSpec
                                        socialClientRegistrationSpec =
                                        new SocialClientRegistration
                                            .SocialClientRegistrationSpec();
                                    socialClientRegistrationSpec.setAuthType(req.getAuthType());
                                    socialClientRegistrationSpec.setClientAuthenticationMethod(
                                        req.getClientAuthenticationMethod()
                                    );
                                    socialClientRegistrationSpec.setAuthorizationGrantType(
                                        req.getAuthorizationGrantType()
                                    );

                                    // build the redirect_uri template with only the provider name
                                    // as suffix.
                                    socialClientRegistrationSpec.setRedirectUri(
                                        "{baseUrl}/login/social/code/"
                                            + provider.getMetadata().getName()
                                    );
                                    // Scopes and separator are copied as given; no validation or
                                    // defaulting happens in this endpoint.
                                    socialClientRegistrationSpec.setScopes(req.getScopes());
                                    socialClientRegistrationSpec.setScopeSeparator(
                                        req.getScopeSeparator()
                                    );
                                    socialClientRegistrationSpec.setAuthorizationUri(
                                        req.getAuthorizationUri()
                                    );
                                    socialClientRegistrationSpec.setTokenUri(req.getTokenUri());
                                    socialClientRegistrationSpec.setUserInfoUri(
                                        req.getUserInfoUri()
                                    );
                                    socialClientRegistrationSpec.setUserInfoAuthenticationMethod(
                                        req.getUserInfoAuthenticationMethod()
                                    );
                                    socialClientRegistrationSpec.setUserNameAttributeName(
                                        req.getUserNameAttributeName()
                                    );
                                    socialClientRegistration.setSpec(socialClientRegistrationSpec);
                                    // The created registration is discarded; the updated
                                    // AuthProvider p flows on as the response body.
                                    return this.client.create(socialClientRegistration)
                                        .map(reg -> p);
                                }));

                    });
            })
            .flatMap(provider -> ServerResponse.ok().bodyValue(provider));
    }

}
