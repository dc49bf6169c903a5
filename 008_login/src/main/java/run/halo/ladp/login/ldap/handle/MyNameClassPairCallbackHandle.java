/*
 * Collects LDAP search results into Halo User objects for one LdapSource. Spring LDAP calls
 * handleNameClassPair once for each entry found. Each entry with username, email and display name
 * attributes becomes a User with source and DN labels and a role annotation. That User is appended
 * to an internal list, which the caller reads with getList after the search returns. Entries
 * missing any of those three attributes are dropped without error.
 */
package run.halo.ladp.login.ldap.handle;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ldap.core.NameClassPairCallbackHandler;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.util.StringUtils;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.ladp.login.extension.LdapSource;

@Slf4j
@RequiredArgsConstructor
public class MyNameClassPairCallbackHandle implements NameClassPairCallbackHandler {
    private final LdapSource source;
    /**
     * Grows across every callback and is never cleared, so each search needs a fresh instance; the
     * login lookup accepts a match only when this list holds exactly one user.
     */
    private List<User> list = new LinkedList<>();
    @Override
    public void handleNameClassPair(NameClassPair nameClassPair) throws NamingException {
        // Only a SearchResult carries the attributes and the full DN needed below.
        if (!(nameClassPair instanceof SearchResult searchResult)) {
            throw new IllegalArgumentException("Parameter must be an instance of SearchResult");
        }
        Attributes attributes = searchResult.getAttributes();
        try {
            final LdapSource.LdapSourceSpec spec = source.getSpec();
            final String userName = getAttribute(attributes, spec.getUserNameAttribute());
            final String mail = getAttribute(attributes, spec.getEmailAttribute());
            final String displayName = getAttribute(attributes, spec.getDisplayNameAttribute());

            if (StringUtils.hasText(userName) && StringUtils.hasText(mail) && StringUtils.hasText(displayName)) {
                User user = new User();
                Metadata metadata = new Metadata();
                metadata.setName(userName);
                metadata.setLabels(new HashMap<>() {{
                    put("plugin.halo.run/plugin-name", "plugin-ldap-login");
                    put("plugin-ldap-login/ldap-source-metadata-name", source.getMetadata().getName());
                    // The full DN is kept so that a later login can bind as this entry.
                    put("plugin-ldap-login/ldap-user-dn", searchResult.getNameInNamespace());
                }});
                metadata.setAnnotations(new HashMap<>() {{
                    // Stored as a JSON array holding the spec's single bind role, which user
                    // creation later parses back into role names.
                    put("rbac.authorization.halo.run/role-names", JsonUtils.objectToJson(Collections.singleton(spec.getBindRole())));
                }});
                user.setMetadata(metadata);
                User.UserSpec userSpec = new User.UserSpec();
                userSpec.setDisplayName(displayName);
                userSpec.setEmailVerified(true);
                userSpec.setEmail(mail);
                // Phone is optional; a missing attribute leaves it null.
                userSpec.setPhone(getAttribute(attributes, spec.getPhoneAttribute()));
                userSpec.setBio("ldap sync");
                userSpec.setDisabled(false);
                userSpec.setTwoFactorAuthEnabled(false);
                userSpec.setRegisteredAt(Instant.now());
                user.setSpec(userSpec);
                list.add(user);
            }
        } catch (NamingException ex) {
            log.error("get user LdapException:", ex);
            // Rethrown as Spring LDAP's unchecked exception, which propagates out of the search
            // and ends it.
            throw LdapUtils.convertLdapException(ex);
        }
    }

    /**
     * Returns the attribute's first value as a string, or null when the entry lacks the attribute.
     */
    private String getAttribute(Attributes attributes, String key) throws NamingException {
        Attribute attribute = attributes.get(key);
        if (attribute != null) {
            try {
                return String.valueOf(attribute.get());
            } catch (NamingException e) {
                log.error("not found key: {}", key, e);
                throw e;
            }
        } else {
            return null;
        }
    }

    public List<User>  getList() {
           return list;
    }
}
