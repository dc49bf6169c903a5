/*
 * Maps the attributes of one LDAP entry to a minimal Halo User for a given LdapSource, using the
 * attribute names configured in its spec. Spring LDAP's template calls mapFromAttributes once per
 * entry.
 */
package run.halo.ladp.login.ldap.mapper;

import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.util.StringUtils;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.ladp.login.extension.LdapSource;

@Slf4j
public class UserAttributesMapper implements AttributesMapper<User> {
    private final LdapSource source;

    public UserAttributesMapper(LdapSource ldapSource) {
        this.source = ldapSource;
    }

    @Override
    public User mapFromAttributes(Attributes attributes) throws NamingException {
        final LdapSource.LdapSourceSpec spec = source.getSpec();
        final String userName = getAttribute(attributes, spec.getUserNameAttribute());
        final String mail = getAttribute(attributes, spec.getEmailAttribute());
        final String displayName = getAttribute(attributes, spec.getDisplayNameAttribute());
        // Username, email and display name must all be non-blank; otherwise the entry maps to null
        // instead of a User.
        if (StringUtils.hasText(userName) && StringUtils.hasText(mail) && StringUtils.hasText(displayName)) {
            User user = new User();
            Metadata metadata = new Metadata();
            metadata.setName(userName);
            // Only the plugin and source-name labels are set here. Unlike the search callback
            // handler, this mapper adds no DN label, no role annotation and no other spec fields.
            metadata.setLabels(new HashMap<>() {{
                put("plugin.halo.run/plugin-name", "plugin-ldap-login");
                put("plugin-ldap-login/ldap-source-metadata-name", source.getMetadata().getName());
            }});
            user.setMetadata(metadata);
            User.UserSpec userSpec = new User.UserSpec();
            userSpec.setDisplayName(displayName);
            userSpec.setEmail(mail);
            user.setSpec(userSpec);
            return user;
        } else {
            return null;
        }
    }

    /**
     * Reads the attribute's first value through String.valueOf. An absent attribute yields null,
     * and a failed read is logged and rethrown.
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
}
