/*
 * Adds social sign-in to a reactive Spring Security chain, with extra handling for work-wechat
 * profiles after a successful OAuth2 code exchange. The outer filter forwards every request to a
 * SocialLoginAuthenticationWebFilter built in the constructor from the configuration's matcher,
 * converter, client repository and the shared security context repository. If the principal
 * carries a work-wechat profile, that profile is stripped from the attributes and authorities.
 * While nobody is logged in, a local user is fetched or created (with role bindings and a
 * generated password) and a UserConnection is written when binding is allowed. The standard
 * success steps then run. Success handling finally puts the remember-me setting into the
 * exchange's form data, runs the login hook and redirects to /uc. Failure runs the failure hook
 * and redirects to the login page with an oauth2_error flag.
 */
package run.halo.social.login.security;

import java.net.URI;
import java.security.Principal;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginReactiveAuthenticationManager;
import org.springframework.security.oauth2.client.web.server.ServerOAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.server.authentication.OAuth2LoginAuthenticationWebFilter;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;
import org.springframework.security.web.server.DefaultServerRedirectStrategy;
import org.springframework.security.web.server.ServerRedirectStrategy;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.RoleBinding;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.UserConnection;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.security.AuthenticationSecurityWebFilter;
import run.halo.app.security.LoginHandlerEnhancer;
import run.halo.social.login.entity.BasicSetting;
import run.halo.social.login.event.InitializePasswordEevent;
import run.halo.social.login.exception.AccessDeniedException;
import run.halo.social.login.security.client.converter.SocialAuthorizationCodeAuthenticationTokenConverter;
import run.halo.social.login.security.client.endpoint.SocialReactiveAuthorizationCodeTokenResponseClient;
import run.halo.social.login.security.client.service.SocialReactiveOAuth2UserService;
import run.halo.social.login.security.configuration.SocialLoginConfiguration;
import run.halo.social.login.security.response.WorkWechatUserProfile;
import run.halo.social.login.utils.PasswordGenerator;

/**
 * Component whose request handling is done entirely by the delegate filter built in the
 * constructor; the injected clients and services are used by the inner classes.
 */
@Slf4j
@Component
public class SocialAuthenticatorFilter implements AuthenticationSecurityWebFilter {

    /**
     * Configured SocialLoginAuthenticationWebFilter, assigned once in the constructor and called
     * for every request by filter.
     */
    private final WebFilter delegate;

    private final ReactiveExtensionClient client;
    private final UserService userService;
    private final ApplicationEventPublisher eventPublisher;
    private final LoginHandlerEnhancer loginHandlerEnhancer;
    /**
     * Form field that the success handler fills with the remember-me setting, so code reading the
     * exchange's form data, such as the login success hook, finds it there.
     */
    private static final String DEFAULT_PARAMETER = "remember-me";

    private final ReactiveSettingFetcher settingFetcher;

    /**
     * The delegate is fully configured before it is stored, so filter never sees a half-built
     * filter.
     */
    public SocialAuthenticatorFilter(SocialLoginConfiguration configuration,
        ReactiveExtensionClient client,
        ServerSecurityContextRepository securityContextRepository, UserService userService,
        ApplicationEventPublisher eventPublisher, LoginHandlerEnhancer loginHandlerEnhancer,
        ReactiveSettingFetcher settingFetcher
    ) {
        this.client = client;
        this.loginHandlerEnhancer = loginHandlerEnhancer;
        this.settingFetcher = settingFetcher;

        // Token exchange and user loading both go through the extension client; this Spring
        // manager returns an OAuth2LoginAuthenticationToken, which the cast in
        // SocialLoginAuthenticationWebFilter.onAuthenticationSuccess relies on.
        var authManager = new OAuth2LoginReactiveAuthenticationManager(
            new SocialReactiveAuthorizationCodeTokenResponseClient(client),
            new SocialReactiveOAuth2UserService(client));

        var filter = new SocialLoginAuthenticationWebFilter(authManager,
            configuration.getAuthorizedClientRepository());

        // Only requests matched by the configuration's matcher are treated as authorization
        // callbacks; all others go down the chain untouched.
        filter.setRequiresAuthenticationMatcher(configuration.getAuthenticationMatcher());

        // Turns a matched callback request into the authorization code token that the manager
        // authenticates, using the configured client registrations.
        var converter = new SocialAuthorizationCodeAuthenticationTokenConverter(
            configuration.getClientRegistrationRepository());

        var successHandler = new AuthenticationSuccessHandler("/uc");
        filter.setAuthenticationSuccessHandler(successHandler);
        filter.setAuthenticationFailureHandler(new AuthenticationFailureHandler());

        filter.setServerAuthenticationConverter(converter);

        // A successful login is saved through the shared security context repository, so later
        // requests see the user as signed in.
        filter.setSecurityContextRepository(securityContextRepository);

        this.delegate = filter;

        this.userService = userService;
        this.eventPublisher = eventPublisher;

    }

    /**
     * Success handler that redirects to the location given to its constructor, after running the
     * login success hook on a decorated exchange.
     */
    class AuthenticationSuccessHandler extends RedirectServerAuthenticationSuccessHandler {
        public AuthenticationSuccessHandler(String location) {
            super(location);
        }

        /**
         * When no basic setting is stored, a default BasicSetting is used instead, so the chain
         * still reaches the redirect rather than completing empty.
         */
        @Override
        public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange,
            Authentication authentication) {
            // The decorated exchange built below exposes "remember-me" as form data, for example
            // "true" when setting.isRememberMe() is true. The decorated exchange is passed to the
            // login success hook and to super.
            return settingFetcher.fetch("basic", BasicSetting.class)
                .switchIfEmpty(Mono.just(new BasicSetting()))
                .map(
                    setting -> {
                        // The new map holds only the remember-me field, so any form data of the
                        // real callback request is hidden from the hook and the redirect.
                        var mutableFormData = new LinkedMultiValueMap<String, String>();
                        mutableFormData.add(DEFAULT_PARAMETER,
                            String.valueOf(setting.isRememberMe()));
                        return new CustomServerWebExchange(webFilterExchange.getExchange(),
                            mutableFormData);
                    }
                )
                .flatMap(customServerWebExchange ->
                    loginHandlerEnhancer.onLoginSuccess(customServerWebExchange, authentication)
                        .then(super.onAuthenticationSuccess(
                            new WebFilterExchange(customServerWebExchange,
                                webFilterExchange.getChain()),
                            authentication))
                );


        }
    }


    /**
     * Exchange wrapper whose form data is replaced by a fixed map; every other call goes to the
     * wrapped exchange.
     */
    public class CustomServerWebExchange extends ServerWebExchangeDecorator {
        private final MultiValueMap<String, String> modifiedFormData;

        public CustomServerWebExchange(ServerWebExchange delegate,
            MultiValueMap<String, String> modifiedFormData) {
            super(delegate);
            this.modifiedFormData = modifiedFormData;
        }

        @Override
        public Mono<MultiValueMap<String, String>> getFormData() {
            // Returns the same map instance on every call and never reads the request body.
            return Mono.just(modifiedFormData);
        }
    }


    /**
     * Failure handler that runs the failure hook and then redirects to the login page with an
     * oauth2_error query flag.
     */
    class AuthenticationFailureHandler implements ServerAuthenticationFailureHandler {
        private final ServerRedirectStrategy redirectStrategy = new DefaultServerRedirectStrategy();

        @Override
        public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange,
            AuthenticationException exception) {
            return loginHandlerEnhancer.onLoginFailure(webFilterExchange.getExchange(),
                exception)
                .then(Mono.defer(() -> {
                    // Inside defer, so the redirect is built and sent only after the failure hook
                    // has completed.
                    var location = URI.create("/login?oauth2_error");
                    return this.redirectStrategy.sendRedirect(webFilterExchange.getExchange(), location);
                }));
        }
    }

    /**
     * Every request goes through the delegate, which acts only on paths its matcher accepts.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return this.delegate.filter(exchange, chain);
    }

    /**
     * OAuth2 login filter that, for work-wechat principals, rebuilds the principal without the
     * profile object and syncs a local user and connection before running the parent's success
     * steps.
     */
    class SocialLoginAuthenticationWebFilter extends OAuth2LoginAuthenticationWebFilter {

        /**
         * Same repository that is passed to the parent constructor; the null check below runs only
         * after super has received it.
         */
        private final ServerOAuth2AuthorizedClientRepository authorizedClientRepository;

        public SocialLoginAuthenticationWebFilter(
            ReactiveAuthenticationManager authenticationManager,
            ServerOAuth2AuthorizedClientRepository authorizedClientRepository) {
            super(authenticationManager, authorizedClientRepository);
            Assert.notNull(authorizedClientRepository, "authorizedClientService cannot be null");
            this.authorizedClientRepository = authorizedClientRepository;
        }

        @Override
        protected Mono<Void> onAuthenticationSuccess(Authentication authentication,
            WebFilterExchange webFilterExchange) {
            // The cast holds because the authentication manager set up in the outer constructor
            // produces OAuth2LoginAuthenticationToken results.
            var authenticationResult = (OAuth2LoginAuthenticationToken)authentication;


            // Built from the result's registration, name and tokens; only its registration id is
            // read here.
            OAuth2AuthorizedClient authorizedClient = new OAuth2AuthorizedClient(
                authenticationResult.getClientRegistration(), authenticationResult.getName(),
                authenticationResult.getAccessToken(), authenticationResult.getRefreshToken());
            String registrationId =
                authorizedClient.getClientRegistration().getRegistrationId();

            OAuth2User principal = authenticationResult.getPrincipal();
            Map<String, Object> attributes = principal.getAttributes();

            // Only principals carrying the work-wechat profile attribute take the sync path; any
            // other principal goes straight to the parent's success handling at the end.
            if (attributes.containsKey("oauth2:work:wechat:user:profile")) {
                // Edits a copy, so the profile object is left out of the new principal while the
                // original attribute map stays as it was.
                HashMap<String, Object> profileAttributes = new HashMap<>(attributes);

                WorkWechatUserProfile wechatUserProfile =
                    principal.getAttribute(
                        "oauth2:work:wechat:user:profile");
                profileAttributes.remove("oauth2:work:wechat:user:profile");

                // Picks the attribute whose value equals the principal name as the name key of the
                // rebuilt user, e.g. attributes userid=u100 and name u100 give key userid; with no
                // match the key is null.
                String key =
                    profileAttributes.keySet().stream().filter(k ->
                            profileAttributes.get(k).equals(principal.getName()))
                        .findFirst().orElse(null);

                // OAuth2UserAuthority entries are rebuilt without the profile attribute and other
                // authorities are kept as they are; the HashSet drops duplicates.
                Set<GrantedAuthority> authorities = new HashSet<>();
                for (GrantedAuthority authority : authenticationResult.getAuthorities()) {
                    if (authority instanceof OAuth2UserAuthority oauth2UserAuthority) {
                        Map<String, Object> authorityAttributes =
                            new HashMap<>(oauth2UserAuthority.getAttributes());
                        if (authorityAttributes.containsKey(
                            "oauth2:work:wechat:user:profile")) {
                            authorityAttributes.remove(
                                "oauth2:work:wechat:user:profile");
                        }
                        authorities.add(new OAuth2UserAuthority(authorityAttributes));
                    } else {
                        authorities.add(authority);
                    }
                }
                // The rebuilt principal and token are used for every success call below, so the
                // saved authentication no longer carries the profile object.
                DefaultOAuth2User oAuth2User = new DefaultOAuth2User(authorities, profileAttributes,
                    key);
                final var authenticationNew = new OAuth2LoginAuthenticationToken(
                    authenticationResult.getClientRegistration(),
                    authenticationResult.getAuthorizationExchange(), oAuth2User, authorities,
                    authenticationResult.getAccessToken());


                // Sync runs only while notLogin emits true; a false value is filtered out, and
                // switchIfEmpty then runs the parent's success steps directly. Inside, the user
                // named by the profile userid is fetched or created, canBind decides whether a
                // connection may be made, and a connection is written only when none exists for
                // this registration and user. Errors in the chain end in the parent's success
                // steps. then(Mono.just(true)) turns the finished work into a value, so
                // switchIfEmpty fires only when notLogin was filtered out.
                return notLogin()
                    .filter(Boolean::booleanValue)
                    .flatMap((noLogin) ->
                        client.fetch(User.class, wechatUserProfile.getUserid())
                            .switchIfEmpty(Mono.defer(() -> createUser(wechatUserProfile)))
                            .flatMap((user) ->
                                canBind(user, registrationId, principal.getName())
                                    .flatMap(allowed -> {
                                        // A user not created by this plugin and not already tied
                                        // to this provider account is logged in without a new
                                        // connection.
                                        if (!allowed) {
                                            return super.onAuthenticationSuccess(authenticationNew,
                                                webFilterExchange);
                                        }
                                        return hasConnected(registrationId,
                                            user.getMetadata().getName())
                                            .flatMap(ctd -> {
                                                // An existing connection between this registration
                                                // and this user leaves nothing to write.
                                                if (ctd) {
                                                    return super.onAuthenticationSuccess(
                                                        authenticationNew, webFilterExchange);
                                                }
                                                return createConnection(
                                                    user.getMetadata().getName(),
                                                    authenticationResult)
                                                    .then(super.onAuthenticationSuccess(
                                                        authenticationNew, webFilterExchange));
                                            });
                                    })
                            )
                            .onErrorResume(
                                err -> super.onAuthenticationSuccess(authenticationNew, webFilterExchange)
                            )
                            .then(Mono.just(true))
                    )
                    .switchIfEmpty(super.onAuthenticationSuccess(authenticationNew, webFilterExchange)
                        .then(Mono.just(true)))
                    .then();

            }

            return super.onAuthenticationSuccess(authentication, webFilterExchange);
        }

        /**
         * Upserts a connection keyed by registration id and provider user id: a stored match is
         * updated under its own name and version, otherwise a new one is created. A blank username
         * throws right away, before any Mono is returned.
         */
        Mono<UserConnection> createConnection(String username,
            OAuth2LoginAuthenticationToken authentication) {
            Assert.notNull(authentication, "OAuth2LoginAuthenticationToken must not be null");
            if (!StringUtils.hasText(username)) {
                throw new AccessDeniedException(
                    "Binding cannot be completed without user authentication");
            }
            var connection = convert(username, authentication);
            var providerUserId = authentication.getPrincipal().getName();
            return fetchUserConnection(connection.getSpec().getRegistrationId(), providerUserId)
                .flatMap(persisted -> {
                    // Copying name and version makes the update target the stored object at the
                    // version it was read with, instead of the empty name set by convert.
                    connection.getMetadata().setName(persisted.getMetadata().getName());
                    connection.getMetadata().setVersion(persisted.getMetadata().getVersion());
                    return client.update(connection);
                })
                .switchIfEmpty(Mono.defer(() -> client.create(connection)));
        }

        /**
         * Lists all UserConnection objects through the predicate with no sort and emits the first
         * match, or completes empty when none matches.
         */
        Mono<UserConnection> fetchUserConnection(String registrationId, String providerUserId) {
            return client.list(UserConnection.class,
                    persisted -> persisted.getSpec().getProviderUserId().equals(providerUserId)
                        && persisted.getSpec().getRegistrationId().equals(registrationId),
                    null)
                .next();
        }

        /**
         * Builds an unsaved connection with generateName set to connection- and an empty name. The
         * provider user id comes from the principal name, and updatedAt is set to the current
         * instant.
         */
        UserConnection convert(String username, OAuth2LoginAuthenticationToken authentication) {
            var userConnection = new run.halo.app.core.extension.UserConnection();
            userConnection.setMetadata(new Metadata());
            userConnection.getMetadata().setGenerateName("connection-");
            userConnection.getMetadata().setName("");

            OAuth2User oauth2User = authentication.getPrincipal();
            String registrationId = authentication.getClientRegistration().getRegistrationId();

            final var spec = new run.halo.app.core.extension.UserConnection.UserConnectionSpec();
            userConnection.setSpec(spec);

            spec.setUsername(username);
            spec.setProviderUserId(oauth2User.getName());
            spec.setRegistrationId(registrationId);
            spec.setUpdatedAt(Instant.now());

            return userConnection;
        }

        /**
         * True when any connection links this username to the registration, whatever its provider
         * user id.
         */
        Mono<Boolean> hasConnected(String registrationId, String username) {
            return client.list(UserConnection.class,
                    persisted -> persisted.getSpec().getUsername().equals(username)
                        && persisted.getSpec().getRegistrationId().equals(registrationId),
                    null)
                .next()
                .hasElement();
        }


        /**
         * Users labelled as created by this plugin can always be bound. Any other user can be
         * bound only if a stored connection for this registration and provider id already names
         * that user; with no such connection the result is false.
         */
        private Mono<Boolean> canBind(User user, String registrationId, String providerUserId) {
            Map<String, String> labels = user.getMetadata().getLabels();
            if (labels != null && "plugin-social-login".equals(
                labels.get("plugin.halo.run/plugin-name"))) {
                return Mono.just(true);
            }
            return fetchUserConnection(registrationId, providerUserId)
                .map(connection -> user.getMetadata().getName()
                    .equals(connection.getSpec().getUsername()))
                .defaultIfEmpty(false);
        }

        /**
         * Emits true when there is no security context or its authentication's name is
         * anonymousUser, and false for any other name.
         */
        Mono<Boolean> notLogin() {
            return ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication)
                .map(Principal::getName)
                .map((name) -> name.equals("anonymousUser"))
                .switchIfEmpty(Mono.just(true));
        }

        /**
         * Builds a user named by the profile userid and labelled with the plugin name, which
         * canBind accepts later. After creating it, role bindings are made when role names are
         * given, and a random 12-character password is set once it has been published in an
         * InitializePasswordEevent.
         */
        private Mono<User> createUser(WorkWechatUserProfile profile) {
            var user = new User();
            Metadata metadata = new Metadata();
            metadata.setName(profile.getUserid());
            // Double-brace initialization creates an anonymous HashMap subclass holding this one
            // label.
            metadata.setLabels(new HashMap<>() {{
                put("plugin.halo.run/plugin-name", "plugin-social-login");
            }});
            metadata.setAnnotations(new HashMap<>() {{
                // The role annotation holds a JSON array with the profile's single role name; it
                // is read back below to get the list.
                put("rbac.authorization.halo.run/role-names", JsonUtils.objectToJson(
                    Collections.singleton(profile.getRolemetadataName())));
            }});
            user.setMetadata(metadata);
            User.UserSpec userSpec = new User.UserSpec();
            userSpec.setDisplayName(profile.getName());
            // The address comes from email, then bizMail, then one built from the userid; only the
            // first two mark it as verified.
            String email = StringUtils.hasText(profile.getEmail()) ? profile.getEmail() :
                StringUtils.hasText(profile.getBizMail()) ? profile.getBizMail() :
                    profile.getUserid() + "@example.cn";
            userSpec.setEmail(email);

            if (StringUtils.hasText(profile.getEmail()) || StringUtils.hasText(
                profile.getBizMail())) {
                userSpec.setEmailVerified(true);
            }
            userSpec.setPhone(profile.getMobile());
            userSpec.setAvatar(profile.getAvatar());

            userSpec.setBio("work wechat sync");
            userSpec.setDisabled(false);
            userSpec.setTwoFactorAuthEnabled(false);
            userSpec.setRegisteredAt(Instant.now());
            // Left blank here; updateWithRawPassword sets the generated password once the user
            // exists.
            userSpec.setPassword("");
            user.setSpec(userSpec);

            // Reads back the JSON written above, so the list holds the entries serialized there.
            String role = user.getMetadata().getAnnotations().get("rbac.authorization.halo.run/role-names");
            List<String> roleNames = JsonUtils.jsonToObject(role, List.class);

            if (!roleNames.isEmpty()) {
                // Annotations are cleared before create, so the role names reach the store only
                // through the role bindings made next.
                user.getMetadata().setAnnotations(Map.of());
                // createRoleBind re-reads the saved user and passes it on, so the password update
                // is made against the stored object.
                return client.create(user)
                    .flatMap(u -> createRoleBind(user.getMetadata().getName(), roleNames))
                    .flatMap(u -> {
                        // init password
                        var password = PasswordGenerator.generatePassword(12);
                        // The raw password is published before it is stored; listeners get the
                        // created user and the plaintext value.
                        eventPublisher.publishEvent(new InitializePasswordEevent(this, u, password));

                        // The Mono from this update becomes the result of createUser and so the
                        // user used by the binding step.
                        return userService.updateWithRawPassword(u.getMetadata().getName(), password);
                    });
            } else {
                user.getMetadata().setAnnotations(Map.of());
                return client.create(user)
                    .flatMap(u -> {
                        // init password
                        var password = PasswordGenerator.generatePassword(12);
                        eventPublisher.publishEvent(new InitializePasswordEevent(this, u, password));

                        return userService.updateWithRawPassword(u.getMetadata().getName(), password);
                    });
            }
        }

        /**
         * Aligns the user's role bindings with roles. Bindings for listed roles are kept; other
         * bindings lose this user as a subject and are deleted when left with no subjects,
         * otherwise updated. One binding is then created for each listed role not yet bound. The
         * steps run in that order and emit the user fetched at the start.
         */
        private Mono<User> createRoleBind(String username, List<String> roles) {
            // 确保角色与现有用户角色关联存在
            return client.get(User.class, username)
                .flatMap(user -> {
                    // 找到用户现有的RoleBinding，检测角色是否存在，不存在则创建，如果roles中没有的则删除roleBinding
                    // 收集更新的和删除的RoleBinding，然后批量更新和删除
                    Set<RoleBinding> bindingsToUpdate = new HashSet<>();
                    Set<RoleBinding> bindingsToDelete = new HashSet<>();
                    // Filled while the bindings are listed and read only after listing completes,
                    // which thenMany ensures.
                    Set<String> existingRoles = new HashSet<>();

                    return client.list(RoleBinding.class, RoleBinding.containsUser(username), null)
                        .doOnNext(binding -> {
                            final String roleName = binding.getRoleRef().getName();
                            if (roles.contains(roleName)) {
                                existingRoles.add(roleName);
                                return;
                            }
                            // Mutates the listed binding in place; that object is then saved or
                            // deleted below.
                            binding.getSubjects().removeIf(RoleBinding.Subject.isUser(username));
                            if (CollectionUtils.isEmpty(binding.getSubjects())) {
                                // delete current roleBinding object.
                                bindingsToDelete.add(binding);
                                return;
                            }
                            // update current roleBinding object.
                            bindingsToUpdate.add(binding);
                        })
                        // Update all needed role bindings and delete needless role bindings
                        .thenMany(Flux.fromIterable(bindingsToUpdate).flatMap(client::update))
                        .thenMany(Flux.fromIterable(bindingsToDelete).flatMap(client::delete))
                        // Add missing role bindings
                        .thenMany(Flux.fromStream(() -> {
                                // Built lazily inside fromStream so existingRoles is read after
                                // the listing has filled it, e.g. roles editor and author with
                                // editor already bound creates a binding only for author.
                                Set<String> mutableRoles = new HashSet<>(roles);
                                mutableRoles.removeAll(existingRoles);
                                return mutableRoles.stream()
                                    .map(roleName -> RoleBinding.create(username, roleName));
                            })
                            .flatMap(client::create)
                        ).then(Mono.just(user));

                });
        }
    }
}
