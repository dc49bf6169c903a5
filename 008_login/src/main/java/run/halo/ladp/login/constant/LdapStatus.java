package run.halo.ladp.login.constant;

/**
 * Lowercase names, so a value converted by name must use this exact case.
 */
public enum LdapStatus {

    doing,
    ok,
    todo,
    error,

}
