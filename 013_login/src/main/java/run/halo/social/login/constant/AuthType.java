package run.halo.social.login.constant;

/**
 * Constant names are lower snake case and used as written; renaming one changes its name() and
 * breaks any stored or compared text that uses the old spelling.
 */
public enum AuthType {
    /**
     * wechatwork_self_app.
     */
    wechatwork_self_app,
    /**
     * wechatwork_external_app.
     */
    wechatwork_external_app,

    /**
     * weiixn official account.
     */
    wechat_mp,
    /**
     * wechat.
     */
    wechat,
    /**
     * qq.
     */
    qq,
    /**
     * dingtalk.
     */
    dingtalk,


    /**
     * feishu_external_app.
     */
    feishu_external_app,

    /**
     * feishu_self_app.
     */
    feishu_self_app,

    /**
     * baidu.
     */
    baidu,
    /**
     * weibo.
     */
    weibo,
    /**
     * ali.
     */
    aliyun,
    /**
     * google.
     */
    google,
    /**
     * OpenID Connect.
     */
    oidc,
    /**
     * Generic OAuth2.
     */
    oauth2,

}
