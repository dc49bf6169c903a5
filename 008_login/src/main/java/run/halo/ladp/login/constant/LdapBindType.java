/*
 * Lists the two bind types an LDAP source can use: none or simple.
 */
package run.halo.ladp.login.constant;

public enum LdapBindType {

    none,
    simple

}
