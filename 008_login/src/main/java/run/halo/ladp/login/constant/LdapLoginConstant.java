/*
 * Holds string constants, each prefixed with plugin-ldap-login/, that other code uses as metadata
 * keys.
 */
package run.halo.ladp.login.constant;

public class LdapLoginConstant {
    public static final String LDAP_USER_LABEL_KEY = "plugin-ldap-login/ldap-source-metadata-name";

    public static final String LDAP_USER_DN_KEY = "plugin-ldap-login/ldap-user-dn";

    public static final String LDAP_SYNC_FLAG = "plugin-ldap-login/mask-as-sync";

}
