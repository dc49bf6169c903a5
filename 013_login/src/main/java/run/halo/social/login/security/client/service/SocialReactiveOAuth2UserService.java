package run.halo.social.login.security.client.service;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.security.oauth2.client.userinfo.DefaultReactiveOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.ReactiveOAuth2UserService;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.social.login.constant.AuthType;
import run.halo.social.login.constant.SocialConstant;
import run.halo.social.login.extension.SocialClientRegistration;
import run.halo.social.login.security.client.endpoint.SocialReactiveAuthorizationCodeTokenResponseClient;
import run.halo.social.login.security.client.registration.SocialClientRegistrationRepository;
import run.halo.social.login.security.response.WorkWechatUserProfile;

/**
 * Loads the user of a sign-in. For WeChat Work it asks, beside the user info URI, for the
 * member's details and name (own apps: /cgi-bin/auth/getuserdetail and /cgi-bin/user/get;
 * third-party apps: /cgi-bin/service/auth/getuserdetail3rd) and hands the member on as a
 * WorkWechatUserProfile under {@link SocialConstant#OAUTH2_WORK_WECHAT_USER_PROFILE}, named by
 * the attribute "userid"; every other provider is read from its user info URI as OAuth2 does.
 */
public class SocialReactiveOAuth2UserService
    implements ReactiveOAuth2UserService<OAuth2UserRequest, OAuth2User> {

    private static final ParameterizedTypeReference<Map<String, Object>> MAP =
        new ParameterizedTypeReference<>() {
        };

    private final ReactiveExtensionClient client;

    private final WebClient webClient = WebClient.builder().build();

    private final DefaultReactiveOAuth2UserService oauth2Service =
        new DefaultReactiveOAuth2UserService();

    public SocialReactiveOAuth2UserService(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<OAuth2User> loadUser(OAuth2UserRequest userRequest) {
        String registrationId = userRequest.getClientRegistration().getRegistrationId();
        return client.fetch(SocialClientRegistration.class, registrationId)
            .map(scr -> AuthType.valueOf(scr.getSpec().getAuthType()))
            .defaultIfEmpty(AuthType.oauth2)
            .flatMap(authType -> switch (authType) {
                case wechatwork_self_app -> loadWorkWechatMember(userRequest, "access_token",
                    "/cgi-bin/auth/getuserdetail", "/cgi-bin/user/get");
                case wechatwork_external_app -> loadWorkWechatMember(userRequest,
                    "suite_access_token", "/cgi-bin/service/auth/getuserdetail3rd", null);
                default -> oauth2Service.loadUser(userRequest);
            });
    }

    private Mono<OAuth2User> loadWorkWechatMember(OAuth2UserRequest userRequest,
        String tokenParam, String detailPath, String memberPath) {
        var registration = userRequest.getClientRegistration();
        String token = userRequest.getAccessToken().getTokenValue();
        URI userInfoUri = URI.create(registration.getProviderDetails().getUserInfoEndpoint()
            .getUri());
        var profile = new WorkWechatUserProfile();
        return get(userInfoUri, tokenParam, token,
            Map.of("code", String.valueOf(userRequest.getAdditionalParameters().get("code"))))
            .flatMap(info -> {
                profile.setUserid(String.valueOf(info.getOrDefault("userid",
                    info.get("open_userid"))));
                profile.setName(profile.getUserid());
                Mono<Map<String, Object>> detail = info.get("user_ticket") == null
                    ? Mono.just(Map.of())
                    : post(userInfoUri.resolve(detailPath), tokenParam, token,
                        Map.of("user_ticket", info.get("user_ticket")));
                return detail;
            })
            .flatMap(detail -> {
                profile.setEmail((String) detail.get("email"));
                profile.setBizMail((String) detail.get("biz_mail"));
                profile.setMobile((String) detail.get("mobile"));
                profile.setAvatar((String) detail.get("avatar"));
                if (memberPath == null) {
                    return Mono.just(profile);
                }
                return get(userInfoUri.resolve(memberPath), tokenParam, token,
                    Map.of("userid", profile.getUserid()))
                    .map(member -> {
                        if (StringUtils.hasText((String) member.get("name"))) {
                            profile.setName((String) member.get("name"));
                        }
                        return profile;
                    });
            })
            .flatMap(p -> SocialClientRegistrationRepository.providerSetting(client,
                registration.getRegistrationId()))
            .map(setting -> {
                profile.setRolemetadataName((String) setting.get("roleMetadataName"));
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("userid", profile.getUserid());
                attributes.put(SocialConstant.OAUTH2_WORK_WECHAT_USER_PROFILE, profile);
                return new DefaultOAuth2User(Set.of(new OAuth2UserAuthority(attributes, "userid")),
                    attributes, "userid");
            });
    }

    private Mono<Map<String, Object>> get(URI uri, String tokenParam, String token,
        Map<String, String> params) {
        var builder = UriComponentsBuilder.fromUri(uri).queryParam(tokenParam, token);
        params.forEach(builder::queryParam);
        return webClient.get().uri(builder.encode().build().toUri())
            .retrieve().bodyToMono(MAP)
            .map(SocialReactiveAuthorizationCodeTokenResponseClient::checkWorkWechatReply);
    }

    private Mono<Map<String, Object>> post(URI uri, String tokenParam, String token,
        Map<String, Object> body) {
        return webClient.post()
            .uri(UriComponentsBuilder.fromUri(uri).queryParam(tokenParam, token)
                .encode().build().toUri())
            .bodyValue(body)
            .retrieve().bodyToMono(MAP)
            .map(SocialReactiveAuthorizationCodeTokenResponseClient::checkWorkWechatReply);
    }
}
