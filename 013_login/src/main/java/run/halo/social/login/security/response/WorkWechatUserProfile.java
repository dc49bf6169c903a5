package run.halo.social.login.security.response;

import lombok.Data;

/**
 * A WeChat Work member as its sign-in tells it, with the role a new local user gets.
 */
@Data
public class WorkWechatUserProfile {
    private String userid;
    private String name;
    private String email;
    private String bizMail;
    private String mobile;
    private String avatar;
    private String rolemetadataName;
}
