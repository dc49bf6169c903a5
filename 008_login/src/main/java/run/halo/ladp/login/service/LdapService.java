package run.halo.ladp.login.service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.ladp.login.entity.query.LdapSourceQuery;
import run.halo.ladp.login.entity.query.UserQuery;
import run.halo.ladp.login.entity.response.UserEntity;
import run.halo.ladp.login.extension.LdapSource;

/**
 * Operations on LDAP data sources and on the users synchronized from them. The sync-by-name method
 * loads the stored source and then works like the method that takes an already loaded source. The
 * deleteUser method removes the local users linked to a source, not the source itself.
 */
public interface LdapService {
    /**
     * Check whether the connection is successful .
     */
    Mono<Boolean> checkLdap(LdapSource ldapSource);

    /**
     * Synchronize user from the LDAP.
     *
     * @param ldapSourceMetaName name
     */
    Mono<LdapSource> sync(String ldapSourceMetaName);

    /**
     * Synchronize user from the LDAP.
     *
     * @param ldapSource data source
     */
    Mono<LdapSource> syncOne(LdapSource ldapSource);

    /**
     * Search data sources.
     */
    Mono<ListResult<LdapSource>> search(LdapSourceQuery sourceQuery);

    /**
     * Create a new ldap data source.
     */
    Mono<LdapSource> create(LdapSource ldapSource);

    /**
     * Update data source.
     */
    Mono<LdapSource> update(String ldapSourceMetaName, LdapSource ldapSource);

    /**
     * Remove data source.
     */
    Mono<LdapSource> delete(String ldapSourceMetaName);

    /**
     * Retrieve data source details based on name.
     */
    Mono<LdapSource> get(String ldapSourceMetaName);

    /**
     * Enable data source.
     */
    Mono<LdapSource> enable(String ldapSourceMetaName);

    /**
     * Disable data source.
     */
    Mono<LdapSource> disable(String ldapSourceMetaName);

    /**
     * Search user by param.
     */
    Mono<ListResult<UserEntity>> searchUsers(UserQuery userQuery);

    /**
     * Delete the user of the corresponding data source.
     */
    Mono<LdapSource> deleteUser(String ldapSourceMetaName);
}
