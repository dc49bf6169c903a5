/*
 * Request data for creating an auth provider: grant and client authentication settings, scopes,
 * the authorization, token and user info URIs, and display details. Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package run.halo.social.login.request;

import java.util.Set;

import lombok.Data;

@Data
public class AuthProviderCreationReq {
    private String authType;
    private String clientAuthenticationMethod;
    private String authorizationGrantType;
    private Set<String> scopes;
    private String scopeSeparator;
    // 第三方授权页
    private String authorizationUri;
    // 获取token地址
    private String tokenUri;
    // 获取用户信息地址
    private String userInfoUri;
    private String userInfoAuthenticationMethod;
    private String userNameAttributeName;
    private String displayName;
    private String description;
    private String logo;
    private String website;
    private String helpPage;
}
