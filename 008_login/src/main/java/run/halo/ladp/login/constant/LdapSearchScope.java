/*
 * Lists the two scopes an LDAP search may use: one level or subtree.
 */
package run.halo.ladp.login.constant;

public enum LdapSearchScope {

    /**
     * One level.
     */
    onelevel,

    /**
     * Subtree.
     */
    subtree;

}
