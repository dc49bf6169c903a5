package run.halo.social.login.constant;

public class SocialConstant {




    /**
     * Shared key string; every place that writes or reads this entry must use exactly this value.
     */
    public static final String AUTHORIZATION_RESPONSE_KEY = "authorizationResponse";




    /**
     * spring session for oauth2 login token key.
     */
    public static final String OAUTH2_LOGIN_AUTHENTICATION_TOKEN_KEY
        = "session:oauth2:login:token:key";

    /**
     * spring session for oauth2 login user info key.
     */
    public static final String OAUTH2_WORK_WECHAT_USER_PROFILE =
        "oauth2:work:wechat:user:profile";

}
