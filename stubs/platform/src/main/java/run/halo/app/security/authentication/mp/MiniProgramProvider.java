package run.halo.app.security.authentication.mp;

/**
 * Platform stand-in: the mini-program platforms a user can sign in from.
 */
public enum MiniProgramProvider {
    WEIXIN
}
